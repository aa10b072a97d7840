#!/usr/bin/env bash
# Unpacks target/aar/*.aar classes into target/classes, links app + AAR res with aapt 1 into
# target/res.ap_, writes library R sources (target/gen-r) and Robolectric's test_config.properties.
# "strip" removes the compile-only SQLCipher classes after the main compile.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
if [ "${1:-}" = strip ]; then rm -rf "$T/classes/net/zetetic"; exit 0; fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/gen-r"; mkdir -p "$T/aar-x" "$T/classes" "$T/gen-r" "$T/assets" "$T/test-classes/com/android/tools"
S=(); P=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar); unzip -qq "$a" -d "$d" -x 'jni/*' lint.jar annotations.zip 2>/dev/null || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qq -o "$j" -d "$T/classes" -x module-info.class 'META-INF/versions/*' 2>/dev/null || [ $? = 11 ]; }
  done
  rm -rf "$d"/res/*-v[3-9][0-9]
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\)#<item type="id" name=\1#g' \
    -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
  S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$p" = androidx.loader ] || P+=("$p")
done
M=$T/AndroidManifest.xml
sed -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' src/main/AndroidManifest.xml > "$M"
grep -q '<uses-sdk' "$M" || perl -0pi -e 's#(<manifest\b[^>]*>)#$1\n    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35"/>#' "$M"
APP=$(perl -0ne 'print $1 if /<manifest\b[^>]*package="([^"]+)"/' "$M")
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | grep -vx "$APP" | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$M" -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/res.ap_" -J "$T/gen-r" --extra-packages "$EXTRA"
rm -f "$T/gen-r/${APP//.//}/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/res.ap_
android_custom_package=$APP
P

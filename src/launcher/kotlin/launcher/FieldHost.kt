package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.impl.WorkManagerImpl
import com.velteren.field.app.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import java.security.Security
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The host's part of running the app under Robolectric: the device keystore, the activity's
 * lifecycle, the device clock, taps on visible texts and reading the screen.
 */
object FieldHost {
    /**
     * Starts a fresh process: registers the device keystore (unless told not to), drops any
     * WorkManager of an earlier run and launches MainActivity.
     */
    fun launch(withKeystore: Boolean = true): ActivityController<MainActivity> {
        // Frames come due as the device clock moves, not at once, so an open menu can settle.
        ShadowChoreographer.setPaused(true)
        if (withKeystore) AndroidKeyStoreStandIn.register() else Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            settle { !withKeystore || texts().let { shown -> shown.isNotEmpty() && "(loading)" !in shown } }
        }
    }

    /** Takes one step: `wait:N`, `leave`, `return`, or the visible text of something to tap. */
    fun step(controller: ActivityController<MainActivity>, step: String) {
        when {
            step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            step == "leave" -> controller.pause().stop()
            step == "return" -> controller.restart().resume()
            else -> tap(step)
        }
        settle()
    }

    /** The screen's texts, top to bottom; `[x]` is something to tap, marked when disabled. */
    fun texts(): List<String> = buildList { composeRoots().forEach { describe(it.semanticsOwner.unmergedRootSemanticsNode, this) } }

    /** Taps [text]; where it shows twice, the one on top (the last window added), as a finger would. */
    fun tap(text: String) {
        val target = composeRoots().asReversed().firstNotNullOfOrNull { findClickable(it.semanticsOwner.unmergedRootSemanticsNode, text, null) }
            ?: error("Nothing to tap shows \"$text\"; the screen shows ${texts()}")
        check(SemanticsProperties.Disabled !in target.config) { "\"$text\" is disabled" }
        target.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Lets the main looper and background work run until the screen stops changing and [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        var last: List<String>? = null
        var stableRounds = 0
        val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while ((stableRounds < 40 || !done()) && System.nanoTime() < deadline) {
            // One frame of device time, so that frames and delayed main-thread work come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(25)
            val now = texts()
            if (now == last) stableRounds++ else stableRounds = 0
            last = now
        }
    }

    fun screenshot(controller: ActivityController<MainActivity>, file: File) {
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        file.absoluteFile.parentFile.mkdirs()
        ImageIO.write(image, "png", file)
    }

    private fun composeRoots(): List<ViewRootForTest> {
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.mapNotNull { windows.getRootView(it) }.flatMap(::composeViews)
    }

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        // The host draws no frames here, so the pending layout is done before semantics are read.
        is ViewRootForTest -> listOf(view.also { it.measureAndLayoutForTest() })
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun describe(node: SemanticsNode, out: MutableList<String>) {
        if (SemanticsActions.OnClick in node.config) {
            val label = buildList { collectTexts(node, this) }.joinToString(" ")
            out += "[$label]" + if (SemanticsProperties.Disabled in node.config) " (disabled)" else ""
            return
        }
        if (SemanticsProperties.ProgressBarRangeInfo in node.config) out += "(loading)"
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { describe(it, out) }
    }

    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collectTexts(it, out) }
    }

    private fun findClickable(node: SemanticsNode, text: String, clickable: SemanticsNode?): SemanticsNode? {
        val here = if (SemanticsActions.OnClick in node.config) node else clickable
        if (here != null && node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) return here
        return node.children.firstNotNullOfOrNull { findClickable(it, text, here) }
    }
}

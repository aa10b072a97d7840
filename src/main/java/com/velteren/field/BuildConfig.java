package com.velteren.field;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.velteren.fieldapp.synthetic.debug";
  public static final String CORE_BASE_URL = "disabled://no-network-contract";
  public static final String ENVIRONMENT_NAME = "synthetic-local";
  public static final long OFFLINE_ENTITLEMENT_TTL_SECONDS = 900L;
  public static final boolean SYNTHETIC_ONLY = true;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "synthetic";
}

package com.obbelor.driver;

/**
 * Automatic generated BuildConfig class for {@code com.obbelor.driver.BuildConfig}.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.obbelor.driver";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 104;

  public static final String VERSION_NAME = "2.1.1";
}

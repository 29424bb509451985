package com.valretec.toolbox;

/**
 * Automatically generated build info. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.valretec.toolbox";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "1.3.2";

  public static final String DEFAULT_SERVER_URL = "http://server.example";

}

package com.dalratra.app.androidApp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dalratra.app.androidApp";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String SEGMENT_KEY = "YOUR_SEGMENT_WRITE_KEY";

  public static final int VERSION_CODE = 1040301;

  public static final String VERSION_NAME = "1.4.3";
}

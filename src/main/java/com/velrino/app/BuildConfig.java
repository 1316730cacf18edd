package com.velrino.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrino.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.20";
  public static final int VERSION_CODE = 21;

  public static final String PULSE_BASE_URL = "https://messenger.example";
}

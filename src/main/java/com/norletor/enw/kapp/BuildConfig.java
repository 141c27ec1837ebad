package com.norletor.enw.kapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.norletor.enw.kapp";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "3.9.251";

  public static final boolean CI_RELEASE = false;
}

package com.dorbefen.tslocationmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorbefen.tslocationmanager";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 420;
  public static final String VERSION_NAME = "3.4.0";
}

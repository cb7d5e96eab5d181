package com.mercadolibre.android.device.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.mercadolibre.android.device.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String DEVICE_SDK_VERSION = "4.0.1";
}

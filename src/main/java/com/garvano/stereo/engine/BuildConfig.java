package com.garvano.stereo.engine;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.garvano.stereo.engine";

  public static final String BUILD_TYPE = "release";

  public static final String TENANT = "internal";

  public static final String DEVICE_DISPLAY_NAME = "OpenRobot Camera";

  public static final int USB_VENDOR_ID = 21096;

  public static final int USB_PRODUCT_ID = 4632;

  public static final String SENTRY_DSN = "https://PUBLIC_KEY@ORG_ID.ingest.de.sentry.io/PROJECT_ID";

  public static final String IMU_MODE = "auto";

  public static final boolean ENABLE_CLOUD_UPLOAD = false;

  public static final String VIDEO_FORMAT = "frame_based";

  public static final String R2_ENDPOINT = "";

  public static final String R2_ACCESS_KEY_ID = "";

  public static final String R2_SECRET_ACCESS_KEY = "";

  public static final String R2_BUCKET = "stereo";

  public static final String VERSION_NAME = "0.3.9";

  public static final String FLAVOR = "yctc-internal";
}

package app.lorronex.bethere;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.lorronex.bethere";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.2.11";
  public static final String MERCADO_PAGO_CLIENT_ID = "YOUR_MERCADO_PAGO_CLIENT_ID";
  public static final String APPLE_MAPKITJS_KEY_ID = "YOUR_APPLE_MAPKITJS_KEY_ID";
  public static final String APPLE_TEAM_ID = "YOUR_APPLE_TEAM_ID";
  public static final String UNSPLASH_CLIENT_ID = "YOUR_UNSPLASH_CLIENT_ID";
  public static final String UNSPLASH_SECRET_KEY = "YOUR_UNSPLASH_SECRET_KEY";
}

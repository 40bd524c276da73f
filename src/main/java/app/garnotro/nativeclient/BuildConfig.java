package app.garnotro.nativeclient;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.garnotro.wechat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wechat";
  public static final String CLIENT_VARIANT = "wechat";
  public static final String VERSION_NAME = "0.6.55";
  public static final int VERSION_CODE = 62;
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean CONFIGURED = Boolean.parseBoolean("true");
  public static final String WEB_ORIGIN = "";
  public static final String UPDATE_URL = "https://app.example/android/wechat/update.json";
}

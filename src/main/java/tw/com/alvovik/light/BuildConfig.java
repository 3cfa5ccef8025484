package tw.com.alvovik.light;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.com.alvovik.BT_Light";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "BltcBtLight";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.20";
}

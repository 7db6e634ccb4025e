package fox.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.es.zqxy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eszqxy";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.8";
}

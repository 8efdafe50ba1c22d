package app.sollara;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.sollara";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4000055;
  public static final String VERSION_NAME = "2.3.3";
  public static final boolean PLAY_STORE = false;
}

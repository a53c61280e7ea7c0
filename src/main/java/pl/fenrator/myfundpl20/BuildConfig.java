package pl.fenrator.myfundpl20;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.fenrator.myfundpl20";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.20";
  public static final int VERSION_CODE = 320;
}

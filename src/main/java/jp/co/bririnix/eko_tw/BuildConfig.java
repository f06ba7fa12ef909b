package jp.co.bririnix.eko_tw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.bririnix.rpg_eko_gpfr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eko_tw_free";
  public static final int VERSION_CODE = 185;
  public static final String VERSION_NAME = "4.9.7";
}

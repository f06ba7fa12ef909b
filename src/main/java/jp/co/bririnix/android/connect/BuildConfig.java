package jp.co.bririnix.android.connect;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */ 
public final class BuildConfig { 
  public static final boolean DEBUG = Boolean.parseBoolean("false"); 
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.bririnix.android.connect"; 
  public static final String BUILD_TYPE = "release"; 
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1;
  public static final int URL_BASE = 0;
  public static final boolean DEBUG_LOG = false;
}

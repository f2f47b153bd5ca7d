package kr.co.bridarel.blecarkey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.phonekey";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phoneKey";
  public static final int VERSION_CODE = 20110;
  public static final String VERSION_NAME = "2.1.10";
  public static final boolean isEasyKey = false;
}

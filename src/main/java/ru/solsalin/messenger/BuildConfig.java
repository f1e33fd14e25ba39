package ru.solsalin.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.solsalin.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.3.18";
  public static final int VERSION_CODE = 14;
}

package ru.ixtavex.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.ixtavex.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.7";
  public static final int VERSION_CODE = 20;
  public static final String API_BASE = "https://vpn-gateway.example";
}

package tv.welnenia.km3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.k_l.rnxtv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rnx_tv";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.0.12";
}

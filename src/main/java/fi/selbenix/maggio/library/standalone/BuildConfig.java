package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.joroistenlehti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "joroistenlehti";
  public static final int VERSION_CODE = 2022080050;
  public static final String VERSION_NAME = "202208.5";
  public static final boolean IS_FIREBASE_ANALYTICS_ENABLED = false;
  public static final boolean IS_PREVIEW = false;
  public static final String SDK_GIT_COMMIT = "HEAD";
}

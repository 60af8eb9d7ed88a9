package cz.yq.ant;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.yq.ant.trail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trail";
  public static final int VERSION_CODE = 5030006;
  public static final String VERSION_NAME = "5.3-trail";
  public static final long TIMESTAMP = 1792484280548L;
}

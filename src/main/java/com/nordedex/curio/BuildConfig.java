package com.nordedex.curio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.nordedex.curio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "2.1.2";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String ADMOB_VIDEO_REWARD_ID = "ca-app-pub-0000000000000000/0000000001";
  public static final String EARLY_REDEEM_URL = "https://web.rewards-app.example/#!/earlyRedeem";
  public static final String FIREBASE_BASE_URL = "https://functions.rewards-app.example";
  public static final String GO_PREMIUM_URL = "https://web.rewards-app.example/#!/goPremium";
}

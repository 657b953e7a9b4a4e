/*
 * Holds four distinct int codes, 20001 to 20004, one for each sign-in, billing or Play services
 * flow named by its constant.
 */
package com.lanlalix.sdk.util;

public class Config {
  public static final int RC_FIREBASE_SIGN_IN = 20001;
  public static final int RC_GOOGLEPLAY_BILLING_PURCHASE = 20002;
  public static final int RC_PLAY_SERVICES = 20003;
  public static final int RC_GOOGLEPLAY_SIGN_IN = 20004;
}

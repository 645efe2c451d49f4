/*
 * Persists push-registration state in one private SharedPreferences file named by PREFERENCE: a
 * registration ID, per-channel retry backoffs, saved account names, a sign-up flag, the chosen
 * push type and a three-valued registration marker. Every accessor opens that same file through
 * Context.getSharedPreferences, and every setter writes synchronously with commit(), so the value
 * is on disk when the call returns. Some setters pass commit's success flag back to the caller and
 * others drop it. Getters supply a default when a key is absent, so callers never see null from
 * the int or boolean getters. PushUtil reads the network backoff, doubles it around each scheduled
 * retry and writes it back here.
 */
package com.sec.pcw.device.util;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("deprecation")
public class PreferencesUtil {

  /**
   * Returned by the string getters when a key is absent and written by the string clear methods,
   * so "cleared" and "never set" read back identically.
   */
  public static final String DEFAULT_VALUE = "";
  public static final boolean DEFAULT_VALUE_BOOLEAN = false;

  /**
   * All keys live in this one file; renaming it would make every getter read a fresh file and
   * return its defaults.
   */
  private static final String PREFERENCE = "com.sec.pcw.device";
  private static final String REGISTRATION = "registration";

  private static final String C2DM_BACKOFF = "c2dm_backoff";
  private static final String SPP_BACKOFF = "spp_backoff";
  private static final String HTTP_BACKOFF = "http_backoff";
  private static final String NETWORK_ERROR_BACKOFF = "network_backoff";
  private static final String DELIVERY_BACKOFF = "delivery_backoff";
  private static final String TOKEN_BACKOFF = "token_backoff";
  /**
   * 60 * 60 * 1000 * 12 = 43,200,000 ms, the ceiling PushUtil.retryBackoff clamps a doubled delay
   * to.
   */
  public static final int BACKOFF_MAX_VALUE = 60 * 60 * 1000 * 12; // 12 hours

  public static final String SAMSUNG_ACCOUNT = "samsung_account";

  private static final String GOOGLE_ACCOUNT = "google_account";

  private static final String SIGN_UP_STATE = "sign_up_state";

  private static final String PUSH_TYPE = "pushType";

  public static final int DEFAULT_BACKOFF = 1000; // 1 seconds

  /**
   * Default for the network-error channel, so the first network retry waits 60,000 ms rather than
   * DEFAULT_BACKOFF.
   */
  public static final int DEFAULT_NETWORK_BACKOFF = 60 * 1000; // 1 minutes

  /**
   * Integer codes for the MG registration marker. EMPTY is the default returned when the key was
   * never written, which keeps "never set" distinct from FALSE.
   */
  private static final int TRUE = 1;
  private static final int FALSE = 0;
  private static final int EMPTY = -1;

  private static final String MG_STATE_REGISTRATION = "MGRegistered";

  /**
   * Returns DEFAULT_VALUE ("") both when no ID was stored and after clearRegistraionID.
   */
  public static String getRegistraionID(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getString(REGISTRATION, DEFAULT_VALUE);
  }

  public static void setRegistraionID(Context context, String registrationId) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(REGISTRATION, registrationId);
    editor.commit();
  }

  /**
   * Writes "" instead of removing the key; the getter's result is the same either way.
   */
  public static void clearRegistraionID(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(REGISTRATION, DEFAULT_VALUE);
    editor.commit();
  }

  /**
   * Yields DEFAULT_BACKOFF (1000) until a value is stored.
   */
  public static int getC2DMBackoff(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getInt(C2DM_BACKOFF, DEFAULT_BACKOFF);
  }

  public static void setC2DMBackoff(Context context, int backoff) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(C2DM_BACKOFF, backoff);
    editor.commit();
  }

  /**
   * Resets by writing DEFAULT_BACKOFF back, whereas clearSPPBackoff removes its key; both getters
   * then return 1000.
   */
  public static void clearC2DMBackoff(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(C2DM_BACKOFF, DEFAULT_BACKOFF);
    editor.commit();
  }

  public static int getSPPBackoff(Context context) {
    SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getInt(SPP_BACKOFF, DEFAULT_BACKOFF);
  }

  /**
   * Returns commit's result, false when the write could not be persisted.
   */
  public static boolean setSPPBackoff(Context context, int backoff) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(SPP_BACKOFF, backoff);
    return editor.commit();
  }

  /**
   * Removing the key makes getSPPBackoff fall back to DEFAULT_BACKOFF.
   */
  public static boolean clearSPPBackoff(Context context) {
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(SPP_BACKOFF);
    return editor.commit();
  }

  public static int getHttpBackoff(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getInt(HTTP_BACKOFF, DEFAULT_BACKOFF);
  }

  public static void setHttpBackoff(Context context, int backoff) {
    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(HTTP_BACKOFF, backoff);
    editor.commit();
  }

  /**
   * Like the C2DM reset, this writes the default rather than removing the key.
   */
  public static void clearHttpBackoff(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(HTTP_BACKOFF, DEFAULT_BACKOFF);
    editor.commit();
  }

  /**
   * Falls back to DEFAULT_NETWORK_BACKOFF (60,000), not DEFAULT_BACKOFF.
   */
  public static int getNetworkErrorBackoff(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getInt(NETWORK_ERROR_BACKOFF, DEFAULT_NETWORK_BACKOFF);
  }

  public static boolean setNetworkErrorBackoff(Context context, int backoff) {
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(NETWORK_ERROR_BACKOFF, backoff);
    return editor.commit();
  }

  /**
   * After removal, the next PushUtil.retryMGRegistration schedules its alarm 60,000 ms out and
   * stores 120,000.
   */
  public static boolean cleartNetworkErrorBackoff(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(NETWORK_ERROR_BACKOFF);
    return editor.commit();
  }

  public static int getDeliveryBackoff(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getInt(DELIVERY_BACKOFF, DEFAULT_BACKOFF);
  }

  public static void setDeliveryBackoff(Context context, int backoff) {
    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(DELIVERY_BACKOFF, backoff);
    editor.commit();
  }

  /**
   * Writes DEFAULT_BACKOFF so the next delivery delay read is 1000.
   */
  public static void clearDeliveryBackoff(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(DELIVERY_BACKOFF, DEFAULT_BACKOFF);
    editor.commit();
  }

  public static String getSavedSamsungAccount(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getString(SAMSUNG_ACCOUNT, DEFAULT_VALUE);
  }

  public static void setSamsungAccount(Context context, String userId) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(SAMSUNG_ACCOUNT, userId);
    editor.commit();
  }

  /**
   * Stores "" rather than removing the key.
   */
  public static void clearSamsungAccount(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(SAMSUNG_ACCOUNT, DEFAULT_VALUE);
    editor.commit();
  }

  /**
   * Returns false when the flag was never stored.
   */
  @Deprecated
  public static boolean getSignUpState(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getBoolean(SIGN_UP_STATE, DEFAULT_VALUE_BOOLEAN);
  }

  @Deprecated
  public static void setSignUpState(Context context, boolean state) {
    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(SIGN_UP_STATE, state);
    editor.commit();
  }

  @Deprecated
  public static void clearSignUpState(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(SIGN_UP_STATE, DEFAULT_VALUE_BOOLEAN);
    editor.commit();
  }

  public static String getSavedGoogleAccount(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    return prefs.getString(GOOGLE_ACCOUNT, DEFAULT_VALUE);
  }

  /**
   * Unlike setSamsungAccount, this reports whether the commit succeeded.
   */
  public static boolean setGoogleAccount(Context context, String account) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(GOOGLE_ACCOUNT, account);
    return editor.commit();
  }

  /**
   * Removes the key; getSavedGoogleAccount then returns "".
   */
  public static boolean clearGoogleAccount(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(PreferencesUtil.PREFERENCE,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(GOOGLE_ACCOUNT);
    return editor.commit();
  }

  /**
   * Same file as the inline getSharedPreferences calls above, so both styles of accessor see the
   * same values.
   */
  private static SharedPreferences getSharedPreferences(Context context) {

    return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
  }

  /**
   * Stored as an int rather than a boolean so an absent key can read back as EMPTY.
   */
  private static boolean saveMGRegistrationStatus(Context context, int state) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(MG_STATE_REGISTRATION, state);
    return editor.commit();
  }

  private static int getMGRegistrationStatus(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getInt(MG_STATE_REGISTRATION, EMPTY);
  }

  /**
   * The three MG methods are synchronized on the class and serialize only against each other, not
   * against the other unsynchronized accessors.
   */
  public static synchronized boolean markMGRegistered(Context context) {

    return saveMGRegistrationStatus(context, TRUE);
  }

  public static synchronized boolean unmarkMGRegistered(Context context) {

    return saveMGRegistrationStatus(context, FALSE);
  }

  /**
   * Maps EMPTY (-1, never marked) to false, TRUE (1) to true, and FALSE (0) or any other stored
   * int to false.
   */
  public static synchronized boolean isMGRegistered(Context context) {

    int state = getMGRegistrationStatus(context);
    boolean result = false;
    if (EMPTY != state) {
      result = (TRUE == state) ? true : false;
    }
    return result;
  }

  public static boolean setPushType(Context context, String type) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PUSH_TYPE, type);
    return editor.commit();
  }

  public static String getSavedPushType(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    // Defaults to "C2DM" when nothing is stored, unlike the other string getters, which default to
    // "".
    return prefs.getString(PUSH_TYPE, "C2DM");
  }

  /**
   * Removes the key, so getSavedPushType falls back to "C2DM".
   */
  public static boolean clearPushType(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(PUSH_TYPE);
    return editor.commit();
  }

  /**
   * Yields 1000 until setTokenBackoff stores a value.
   */
  public static int getTokenBackoff(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getInt(TOKEN_BACKOFF, DEFAULT_BACKOFF);
  }

  public static boolean setTokenBackoff(Context context, int backoff) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(TOKEN_BACKOFF, backoff);
    return editor.commit();
  }

  /**
   * Removes the key, so the next getTokenBackoff returns DEFAULT_BACKOFF.
   */
  public static boolean clearTokenBackoff(Context context) {

    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(TOKEN_BACKOFF);
    return editor.commit();
  }

}

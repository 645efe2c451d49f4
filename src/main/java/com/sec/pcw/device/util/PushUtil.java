/*
 * Schedules exponentially growing retries through AlarmManager and picks the gateway host and push
 * channel by region. retryBackoff and cancelRetry resolve the same broadcast PendingIntent for
 * equal intents, because both use request code 0. The region comes first from a server URI read
 * from a content provider and decrypted, otherwise from the sales-code system property.
 * getPushType, getMGDomain and the three URL builders all derive from that region.
 */
package com.sec.pcw.device.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class PushUtil {

  public static final String TAG = "PCWCLIENTTRACE_PushUtil";

  /**
   * Arms a one-shot broadcast backoff ms from now and returns the next delay, doubled and clamped;
   * the caller must persist it. Example: 1000 fires in 1 s and returns 2000, while 30,000,000
   * doubles to 60,000,000 and comes back as 43,200,000.
   */
  public static int retryBackoff(Context context, Intent intent, int backoff) {
    Log.d(TAG, "Scheduling retry, backoff = " + backoff + "(" + intent.getAction() + ")");

    // An equal intent maps to the existing PendingIntent, which has its extras replaced, so
    // setting it again replaces the pending alarm instead of adding a second one.
    PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
        context, 0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // ELAPSED_REALTIME counts time since boot, ignores wall-clock changes and does not wake a
    // sleeping device; the alarm is delivered at the next wake.
    am.set(AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + backoff, retryPendingIntent);

    // Next retry should wait longer.
    backoff *= 2;

    // Don't retry longer than the maximum time.
    if (PreferencesUtil.BACKOFF_MAX_VALUE <= backoff) {
      backoff = PreferencesUtil.BACKOFF_MAX_VALUE;
    }

    return backoff;
  }

  /**
   * Cancels the alarm that retryBackoff set for a matching intent.
   */
  public static void cancelRetry(Context context, Intent intent) {
    Log.d(TAG, "Cancelling retry (" + intent.getAction() + ")");

    // The PendingIntent matches only when the intent's action, data, type, component and
    // categories equal those given to retryBackoff; extras are ignored.
    PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
        context, 0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(retryPendingIntent);
  }

  /**
   * Starting from the 60,000 default, the stored delay doubles on each call, reaching 30,720,000
   * after nine calls and the 43,200,000 cap on the tenth.
   */
  public static void retryMGRegistration(Context context) {

    Log.d(TAG, "retryMGRegistration");

    Intent retryIntent = new Intent("com.sec.pcw.device.NETWORK_ERROR_RETRY");

    int networkErrorBackoff = PreferencesUtil.getNetworkErrorBackoff(context);
    networkErrorBackoff = retryBackoff(context, retryIntent, networkErrorBackoff);
    PreferencesUtil.setNetworkErrorBackoff(context, networkErrorBackoff);
  }

  /**
   * Returns "SPP" only when the region is "cn" and a receiver for the SPP action exists; every
   * other case yields "C2DM".
   */
  public static String getPushType(Context context) {

    String region = getAccessRegion(context.getApplicationContext());
    String pushType = "C2DM";

    if ("cn".equals(region)) {
      if (isSPPClientInstalled(context.getApplicationContext())) {
        pushType = "SPP";
      }
    }

    Log.i(TAG, "getPushType : " + pushType);
    return pushType;
  }

  /**
   * Reports whether any broadcast receiver handles the SPP request action; a null context yields
   * false.
   */
  public static boolean isSPPClientInstalled(Context context) {

    boolean isInstalled = false;

    Intent i = new Intent();
    i.setAction("com.sec.spp.action.SPP_REQUEST");

    if (context != null) {
      PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> fetchReceiver = packageManager.queryBroadcastReceivers(i, 0);
      if (fetchReceiver.size() > 0) {
        isInstalled = true;
      }
    }

    Log.i(TAG, "SPPPushClient is installed : " + isInstalled);

    return isInstalled;
  }

  /**
   * Maps "SPP" to "DMA"; "C2DM", null, empty or any other value maps to "DM".
   */
  public static String getClientType(String pushType) {

    String clientType = "DM";

    if (!TextUtils.isEmpty(pushType)) {
      if ("C2DM".equals(pushType)) {
        clientType = "DM";
      } else if ("SPP".equals(pushType)) {
        clientType = "DMA";
      }
    }

    return clientType;
  }

  public static String getRegisterURL(Context context) {
    return String.format("https://%s/v1/smg/messaging/push/register",
            getMGDomain(context));
  }

  public static String getUnRegisterURL(Context context) {
    return String.format("https://%s/v1/smg/messaging/push/unregister",
            getMGDomain(context));
  }

  public static String getDeliveryURL(Context context) {
    return String.format("https://%s/v1/smg/messaging/push/deliveryreport",
            getMGDomain(context));
  }

  /**
   * Shared by the register, unregister and delivery URL builders, so all three follow the region
   * switch together.
   */
  public static String getMGDomain(Context context) {

    String region = getAccessRegion(context);
    Log.i(TAG, region);

    if ("cn".equals(region)) {
      return "mg.gateway-cn.example";
    } else {
      return "mg.gateway.example";
    }
  }

  /**
   * A recognised account-server host decides the region first, compared case-insensitively; an
   * unknown, empty or missing URI falls through to the sales code.
   */
  public static String getAccessRegion(Context context) {

    String region = "global";
    // From Samsung account.
    if (AccountUtil.hasSamungAccount(context)) {
      String accountServerUri = getServerUri(context);
      if (!TextUtils.isEmpty(accountServerUri)) {
        if (accountServerUri.equalsIgnoreCase("cn.accountserver.example")) {
          return "cn";
        } else if (accountServerUri.equalsIgnoreCase("www.accountserver.example")) {
          return "global";
        }
      }
    }
    // From sales code.
    String salescode = SystemProperties.get("ro.csc.sales_code");
    // Only these four sales codes map to "cn"; any other value, including an empty property, gives
    // "global".
    if ("CHN".equals(salescode)
            || "CHU".equals(salescode)
            || "CHM".equals(salescode)
            || "CTC".equals(salescode)) {
      region = "cn";
    } else {
      region = "global";
    }
    return region;
  }

  /**
   * Reads the Value column of the first row whose Key is "ServerUrl" and decrypts it. Returns null
   * when there is no row or the query throws; the cursor is closed in every case.
   */
  public static String getServerUri(Context ctx) {
    String value = null;
    Cursor vCursor = null;
    Uri uri;
    try {
      String[] projection = {"Value"};
      String selection = "Key = ?";
      String[] selectionArgs = {"ServerUrl"};
      uri = Uri.parse("content://com.osp.contentprovider.ospcontentprovider/identity");
      vCursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (vCursor != null && vCursor.moveToNext()) {
        value = vCursor.getString(0);
        if (!TextUtils.isEmpty(value)) {
          try {
            String contentKey = AESCrypto.generateContentKey(ctx);
            // If decryption throws, value keeps the text exactly as it was read from the provider.
            value = AESCrypto.decryptAES(contentKey, value);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (vCursor != null) {
        vCursor.close();
      }
    }
    return value;
  }
}

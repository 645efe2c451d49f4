/*
 * Builds and sends the XML requests that register or unregister this device for push on the
 * server, and broadcasts Samsung account user IDs to the DS client. dispatchRegistration and
 * dispatchDeregistration run registerPUSH and deregisterPUSH on a new thread each time.
 * registerPUSH needs both the saved registration ID and the device ID, and deregisterPUSH needs
 * only the device ID. With network, the body is posted through requestHttp, inherited from
 * HttpRequestHandler, and its code is returned. Without network, the body and URL go to
 * retryBackoff and null is returned.
 */
package com.sec.pcw.device.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.util.DeviceUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

public class RegistrationHandler extends HttpRequestHandler {

	private static final String TAG = "PCWCLIENTTRACE_RegistrationHandler";

    private static final String REGIST_DS_USERID = "android.intent.action.SETTING_DS_USERID_RECEIVED";
    private static final String UNREGIST_DS_USERID = "android.intent.action.SETTING_DS_USERID_SIGNOUT";
	
    /**
     * On a first registration, the DS client broadcast is sent before the push request. The
     * current push type is saved to preferences before the request is made, so it is stored even
     * if the request fails.
     */
    public static void dispatchRegistration(final Context context, final String userId, final boolean isFirstRegist) {
        Log.d(TAG, "[dispatchRegistration]");
        Log.v(TAG, "\tuserId: " + userId);

        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "RegistrationThread");

                if(isFirstRegist)
                {
                     sendRegistrationDSClient(context, userId);
                }

                String pushType = PushUtil.getPushType(context);
                PreferencesUtil.setPushType(context, pushType);
                registerPUSH(context, pushType);
            }
        }).start();
    }

	public static void dispatchDeregistration(final Context context, final String pushType) {
		Log.d(TAG, "[dispatchDeregistration]");

		new Thread(new Runnable() {
			public void run() {
				Log.d(TAG, "DeregistrationThread");

	    		deregisterPUSH(context, pushType);
			}
		}).start();
    		
	}

    /**
     * Returns null when the registration ID or the device ID is null, or when there is no network.
     * An empty pushType falls back to the current one from PushUtil.
     */
    public static String registerPUSH(Context context, String pushType) {

        String registrationId = PreferencesUtil.getRegistraionID(context);
        String deviceId = DeviceUtil.getDeviceID(context);
        String returnCode = null;

        if (TextUtils.isEmpty(pushType))
            pushType = PushUtil.getPushType(context);

        String clientType = PushUtil.getClientType(pushType);

        // Only null blocks the request, so an empty saved registration ID still produces a
        // RegisterVO body.
        if (deviceId != null && registrationId != null) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("<RegisterVO>");
            strBuilder.append("<registrationId>").append(registrationId).append("</registrationId>");
            strBuilder.append("<deviceId>").append(deviceId).append("</deviceId>");
            strBuilder.append("<deviceType>").append(DEVICE_TYPE).append("</deviceType>");
            strBuilder.append("<pushType>").append(pushType).append("</pushType>");
            strBuilder.append("<clientType>").append(clientType).append("</clientType>");
            strBuilder.append("</RegisterVO>");

            Log.v(TAG, "registPUSH: " + strBuilder.toString());

            if( DeviceUtil.isNetworkAvailableVer2(context) )
            {
                returnCode = requestHttp(context, strBuilder.toString(), PushUtil.getRegisterURL(context));
            }
            else
            {
                Log.w(TAG,"Network access is not available - registerPUSH");

                retryBackoff(context, strBuilder.toString(), PushUtil.getRegisterURL(context));
            }
        }

        return returnCode;
    }

    /**
     * Same flow as registerPUSH, but the UnregisterVO body has no registration ID and goes to the
     * unregister URL.
     */
    public static String deregisterPUSH(Context context, String pushType) {

        String deviceId = DeviceUtil.getDeviceID(context);
        String returnCode = null;

        if (TextUtils.isEmpty(pushType))
            pushType = PushUtil.getPushType(context);

        String clientType = PushUtil.getClientType(pushType);

        if (deviceId != null) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("<UnregisterVO>");
            strBuilder.append("<deviceId>").append(deviceId).append("</deviceId>");
            strBuilder.append("<deviceType>").append(DEVICE_TYPE).append("</deviceType>");
            strBuilder.append("<pushType>").append(pushType).append("</pushType>");
            strBuilder.append("<clientType>").append(clientType).append("</clientType>");
            strBuilder.append("</UnregisterVO>");

            Log.v(TAG, "registPUSH: " + strBuilder.toString());

            if( DeviceUtil.isNetworkAvailableVer2(context) )
            {
                returnCode = requestHttp(context, strBuilder.toString(), PushUtil.getUnRegisterURL(context));
            }
            else
            {
                Log.w(TAG,"Network access is not available - deregisterPUSH");

                retryBackoff(context, strBuilder.toString(), PushUtil.getUnRegisterURL(context));
            }
        }

        return returnCode;
    }

    /**
     * The DS client receives the user ID under the "samsung_account" extra.
     */
    private static void sendRegistrationDSClient(Context context, String userId) {
        Log.d(TAG, "[sendRegistrationDSClient]");
        Log.v (TAG, "sendRegistrationDSClient: " + userId);

        Intent intent = new Intent(REGIST_DS_USERID);
        intent.putExtra("samsung_account", userId);
        context.sendBroadcast(intent);
    }

    /**
     * Sign-out counterpart of sendRegistrationDSClient, using the same extra key but a different
     * action.
     */
    public static void sendUnregistrationDSClient(Context context, String userId) {
        Log.d(TAG, "[sendUnregistrationDSClient]");
        Log.v (TAG, "sendUnregistrationDSClient: " + userId);

        Intent intent = new Intent(UNREGIST_DS_USERID);
        intent.putExtra("samsung_account", userId);
        context.sendBroadcast(intent);
    }

}

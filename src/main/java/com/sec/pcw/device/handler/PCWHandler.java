/*
 * Keeps the stored Google account in step with the accounts on the device, and makes sure this
 * device is registered with the server for push. initGoogleAccountAndRequestC2DM compares the
 * account saved in preferences with what AccountUtil reports. A newly seen account is saved,
 * triggers C2DM certification when the push type is "C2DM", and is announced by broadcast. A saved
 * account that has disappeared is cleared, and having no Google account at all also broadcasts a
 * removal. ensureRegistration reads the MG registered flag and either restarts registration after
 * a push type change, or starts it from the saved registration ID or a fresh push ID request.
 */
package com.sec.pcw.device.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

public class PCWHandler {

	private static final String TAG = "PCWCLIENTTRACE_PCWHandler";
    private static final String GOOGLE_ACCOUNT_REGISTED = "android.intent.action.GOOGLEACCOUNT_REGISTED";
    private static final String GOOGLE_ACCOUNT_REMOVED = "android.intent.action.GOOGLEACCOUNT_REMOVED";

    public static void initGoogleAccountAndRequestC2DM(Context context) {
        Log.d(TAG, "[initGoogleAccountAndRequestC2DM]");

		// The first-registration case holds only while the device has a Google account and the
		// saved account is the empty string, so once an account has been saved, later calls take
		// the else branch.
		if (isGoogleAccountFirstRegistered(context)) {
			String googleAccount = AccountUtil.getRegisteredGoogleAccount(context);
			Log.d(TAG, "First Google Account Registration");
			Log.v(TAG, "Google Account : " + googleAccount);
	
			// First Register Google Account
			PreferencesUtil.setGoogleAccount(context, googleAccount);

			// Request C2DM registration
			String pushType = PushUtil.getPushType(context);
			if ("C2DM".equals(pushType)) {
				Log.d(TAG, "C2DM Registration ID - Try");
				C2DMHandler.certifyC2DM(context);
			}
			sendBroadcastForSetting(context, GOOGLE_ACCOUNT_REGISTED);
		}
		else {
			String savedGoogleAccount = PreferencesUtil.getSavedGoogleAccount(context);
			// An empty saved account means nothing has been stored or it was cleared, so there is
			// no account to check for deletion.
			if (!"".equals(savedGoogleAccount)) {
				Log.v(TAG, "Google Account: " + savedGoogleAccount);
				if(AccountUtil.isGoogleAccountDeleted(context, savedGoogleAccount)) {
					Log.d(TAG, "Google Account Deleted.");
					Log.v(TAG, "Google Account : " + savedGoogleAccount);
			
					PreferencesUtil.clearGoogleAccount(context);
				}
			}
			// All Google Account Deleted
			if (isGoogleAccountAllDeleted(context)) {
				Log.w(TAG, "Google Account & C2DM Unregistration");

				PreferencesUtil.clearGoogleAccount(context);
				sendBroadcastForSetting(context, GOOGLE_ACCOUNT_REMOVED);
			}
		}
	}

    /**
     * Sends an intent that carries only the action and no extras.
     */
    private static void sendBroadcastForSetting(Context context, String action) {
        Log.d(TAG, "[sendBroadcastForSetting] - action: "+action);
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    private static boolean isGoogleAccountFirstRegistered(Context context) {
		return AccountUtil.hasGoogleAccount(context) && PreferencesUtil.getSavedGoogleAccount(context).equals("");
	}

	private static boolean isGoogleAccountAllDeleted(Context context) {
    	return !AccountUtil.hasGoogleAccount(context);
    }

    /**
     * Returns true only when the MG flag is already set, even if a re-registration is started.
     * Returns false for a null context and for the unregistered path, even when registration work
     * was dispatched there.
     */
    public static boolean ensureRegistration(Context context) {
        boolean result = false;

        if( context == null)
        {
            Log.e(TAG, "[ensureRegistration] - Context is invalid");
            result = false;
        }
        else if (PreferencesUtil.isMGRegistered(context)) {
            Log.d(TAG, "[ensureRegistration] - MG registered");

            String regPushType = PreferencesUtil.getSavedPushType(context);
            String pushType = PushUtil.getPushType(context);
            // Example: saved "C2DM" and current "SPP" clears the flag and the saved registration
            // ID before requesting a new ID, so a new ID later passed to handleRegistrationID
            // finds no saved ID and is treated as a first registration.
            if (!regPushType.equals(pushType)) {
                // Push type has been changed, re-register to MG
                Log.i(TAG, "[ensureRegistration] - Re-registration ("+regPushType+"->"+pushType+")");
                PreferencesUtil.unmarkMGRegistered(context);
                PreferencesUtil.clearRegistraionID(context);
                PushMsgHandler.requestPushRegistrationID(context, pushType);
            }
            result = true;
        }
		else {
			Log.w(TAG, "[ensureRegistration] - MG unregistered");

			String userId = AccountUtil.getRegisteredSamsungAccount(context);
            if( !TextUtils.isEmpty(userId) )
            {
    			Log.d(TAG,"[ensureRegistration] - Samsung account exist");

    			String registrationId = PreferencesUtil.getRegistraionID(context);
    			// A saved ID means only the server registration is missing, so registration is
    			// dispatched with isFirstRegist true, which also broadcasts the user ID to the DS
    			// client. With no saved ID, a push ID is requested first.
    			if (registrationId != null && !"".equals(registrationId)) {
    				Log.d(TAG, "[ensureRegistration] - dispatchMGRegistration");
    				RegistrationHandler.dispatchRegistration(context, userId, true);
    			} else {
    				String pushType = PushUtil.getPushType(context);
    				Log.d(TAG, "[ensureRegistration] - request registration : " + pushType);
    				PushMsgHandler.requestPushRegistrationID(context, pushType);
    			}
            }
            else
            {
                Log.e(TAG, "[ensureRegistration] - No Samsung account");
            }
		}

        return result;
	}

}

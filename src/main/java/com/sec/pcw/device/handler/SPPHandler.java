/*
 * Handles intents from the SPP push module and drives registration with it through SppAPI.
 * handleRegistration branches on the status extra. Status 0 hands the new registration ID to
 * PushMsgHandler. Status 1 either drops the failure or schedules a retry broadcast, with the delay
 * kept in preferences between attempts. Status 2 forgets the stored ID. handlePushMsg passes the
 * message text to PushMsgHandler tagged "SPP". Each static method opens its own SppAPI handle,
 * makes one call and closes the handle in a finally block.
 */
package com.sec.pcw.device.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.common.Extra;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;
import com.sec.pcw.device.util.SppAPI;

/**
 * This class handles received message from SPP.
 */
public class SPPHandler {
    
    /**
     * Stored as the application context so the handler does not keep a shorter-lived caller
     * context, such as a receiver's, alive.
     */
    private final Context context;
    private static final String TAG = "PCWCLIENTTRACE_SPPHandler";

    /**
     * constructor for SPPHandler.
     * @param context
     */
    public SPPHandler(final Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * This method handles PUSH registration message
     * @param intent : intent received from SPP module
     */
    public void handleRegistration(final Intent intent) {
        Log.i(TAG, "[handleRegistration]");
        
        // A missing status extra yields -1, which reaches the default branch and is only logged.
        int status = intent.getIntExtra("com.sec.spp.Status", -1);
        // A missing error extra becomes UNDEFINED, which the failure branch ignores, so such a
        // failure never schedules a retry.
        int errorCode = intent.getIntExtra("Error", Extra.PushErrorCode.UNDEFINED.getValue());
        String appId = intent.getStringExtra("appId");
        String regId = intent.getStringExtra("RegistrationID");
        
        Log.d(TAG, "status = " + status);
        Log.d(TAG, "errorCode = " + errorCode + " (" + Extra.PushErrorCode.valueOf(errorCode).name() +")");
        Log.v(TAG, "appId = " + appId);
        Log.v(TAG, "regId = " + regId);

        switch (status) {
        case 0:
            Log.d(TAG, "Config.PUSH_REGISTRATION_SUCCESS");
            // A success status without an ID is only logged: the backoff is left as is and nothing
            // is retried.
            if (regId != null) {
                Log.d(TAG, "Registration Completed.");
                // Resetting the delay means a later failure begins a new backoff sequence instead
                // of continuing an old one.
                PreferencesUtil.clearSPPBackoff(this.context);
                PushMsgHandler.handleRegistrationID(this.context, regId);
            } else {
                Log.e(TAG, "Registration ID is null!!");
            }
            break;
            
        case 1:
            Log.e(TAG, "Config.PUSH_REGISTRATION_FAIL");
            // The listed codes are dropped without a retry; any other error code falls to the
            // default branch and schedules one.
            switch (Extra.PushErrorCode.valueOf(errorCode)) {
                case BAD_REQUEST_FOR_PROVISION:
                case FAIL_TO_AUTHENTICATE:
                case INVALID_APP_ID:
                case INVALID_REG_ID:
                case WRONG_APP_ID:
                case WRONG_REG_ID:
                case UNDEFINED:
                    Log.e(TAG, "ignored!!");
                    break;
                default:
                    /*
                     * Retry
                     */
                    Intent backoffIntent = new Intent("com.sec.pcw.device.SPP_REGISTRATION_RETRY");
                    // The handler keeps no state between intents, so the current delay is read
                    // from preferences; retryBackoff schedules the intent and returns the delay to
                    // store for the next failure.
                    int backoffTime = PreferencesUtil.getSPPBackoff(context);
                    backoffTime = PushUtil.retryBackoff(this.context, backoffIntent, backoffTime);
                    PreferencesUtil.setSPPBackoff(context, backoffTime);
                    break;
            }
            break;
            
        case 2:
            Log.d(TAG, "Config.PUSH_DEREGISTRATION_SUCCESS");
            // After a successful deregistration the stored push ID and any pending backoff are
            // both discarded.
            PreferencesUtil.clearRegistraionID(this.context);
            PreferencesUtil.clearSPPBackoff(this.context);
            break;
            
        // Falls through on purpose, so a failed deregistration is only logged and never retried.
        case 3:
            Log.e(TAG, "Config.PUSH_DEREGISTRATION_FAIL");
            // go down to do default
            
        default:
            Log.w(TAG, "ignored!!");
            break;
        }
    }
    
    /**
     * This method handles PUSH message received from PUSH server
     * @param intent : intent received from SPP module
     */
    public void handlePushMsg(final Intent intent) {
        Log.i(TAG, "[handlePushMsg]");
        
        String appId = intent.getStringExtra("appId");
        String notiId = intent.getStringExtra("notificationId");
        String msg = intent.getStringExtra("msg");
        // Apart from msg, these extras are read only for logging; no acknowledgement is sent from
        // here.
        boolean bAck = intent.getBooleanExtra("ack", false);
        String sender = intent.getStringExtra("sender");
        String appData = intent.getStringExtra("appData");
        Long timestamp = intent.getLongExtra("timeStamp", 0L);
        String sessionInfo = intent.getStringExtra("sessionInfo");
        int connectionTerm = intent.getIntExtra("connectionTerm", 0);
        
        Log.v(TAG, "appId = " + appId);
        Log.v(TAG, "notiId = " + notiId);
        Log.v(TAG, "msg = " + msg);
        Log.v(TAG, "ack = " + bAck);
        Log.v(TAG, "sender = " + sender);
        Log.v(TAG, "appData = " + appData);
        Log.v(TAG, "timestamp = " + timestamp);
        Log.v(TAG, "sessionInfo = " + sessionInfo);
        Log.v(TAG, "connectionTerm = " + connectionTerm);
        
        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches PushMsgHandler.
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "message is null");
        } else {
            // Any exception from message handling is caught and logged, so one bad message does
            // not end the caller's flow.
            try {
                PushMsgHandler.handleMsg(context, msg, "SPP");
            } catch (Exception e) {
                Log.e(TAG, "Exception is occured in PushMsgHandler.handleMsg : " + e.getMessage());
            }
        }
    }
    
    /**
     * This method registers to SPP for receving PUSH message.
     * @param context : application context
     */
    public static void registerAtSPP(final Context context) {
        
        // The handle starts as null so that the finally block closes it only if construction
        // succeeded; an exception from registration still reaches the caller after close.
        SppAPI handle = null;
        try {
            handle = new SppAPI(context);
            handle.registration("YOUR_SPP_APP_ID", context.getPackageName());
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }
    
    /**
     * This method unregisters from SPP
     * @param context : application context
     */
    public static void deregisterFromSPP(final Context context) {

        SppAPI handle = null;
        try {
            handle = new SppAPI(context);
            handle.deregistration("YOUR_SPP_APP_ID");
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }
    
    /**
     * This method sends acknowledgement of received PUSH message
     * @param context : application context
     * @param appId : application id registered at PUSH server
     * @param notiId : notification of received PUSH message
     */
    public static void ackNotification(final Context context, final String appId, final String notiId) {
        
        SppAPI handle = null;
        try {
            // Passes appId and notiId through unchanged; callers supply the values taken from a
            // received push intent.
            handle = new SppAPI(context);
            handle.ackNotification(appId, notiId);
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }
}

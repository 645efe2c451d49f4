package com.sec.pcw.device.handler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

/**
 * Handle to c2dm including device's registration and unregistration
 * 
 *
 */
public class C2DMHandler {

    private static final String TAG = "PCWCLIENTTRACE_C2DMHandler";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String UNREGISTERED = "unregistered";
    private static final String ERROR = "error";

    private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    
    private static final String APP = "app";
    private static final String SENDER = "sender";

    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    private static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    private static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    private static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    private static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    private static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    
    /**
     * Handle to register or to unregister based on response message of Android C2DM
     * 
     * @param context
     * @param intent
     * @throws Exception
     */
    public static void handleRegistration(final Context context, Intent intent) throws Exception {

        // The registration ID is read before the error check, but it is only used when no error
        // extra is present.
        String registrationID = intent.getStringExtra(REGISTRATION_ID);
        Log.d(TAG, "[handleRegistration]");
        Log.v(TAG, "\tregistrationID : " + registrationID);
        String error = intent.getStringExtra(ERROR);

        // An error extra takes precedence over any registration or unregistration result in the
        // same intent.
        if (error != null) {
            Log.e(TAG, "Registration failed, should try again later. Error: " + intent.getStringExtra(ERROR));
            
            // Only these two errors schedule an automatic retry; every other error is just logged
            // and needs action on the device.
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error) || ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
                Log.e(TAG, "Error :" + error );

                // The stored C2DM backoff is kept apart from the HTTP backoff in
                // HttpRequestHandler, so failures on one path do not delay the other.
                int backoff = PreferencesUtil.getC2DMBackoff(context);

                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);

                Intent retryIntent = new Intent("com.sec.pcw.device.C2DM_REGISTRATION_RETRY");
                // PushUtil.retryBackoff returns the backoff to use next time. Storing it lets
                // repeated failures start from the last value rather than the initial one.
                backoff = PushUtil.retryBackoff(context, retryIntent, backoff);

                PreferencesUtil.setC2DMBackoff(context, backoff);

            } else if (ERR_ACCOUNT_MISSING.equals(error)) {
                // There is no Google account on the phone. The application
                // should ask the user to open the
                // account manager and add a Google account. Fix on the device.
                Log.e(TAG, ERR_ACCOUNT_MISSING);
            } else if (ERR_AUTHENTICATION_FAILED.equals(error)) {
                // Bad password. The application should ask the user to enter
                // his/her password, and let user retry
                // manually later. Fix on the device.
                Log.e(TAG, ERR_AUTHENTICATION_FAILED);
            } else if (ERR_TOO_MANY_REGISTRATIONS.equals(error)) {
                // The user has too many applications registered. The
                // application should 'complain' to user
                // and let him/her free some slots.
                Log.e(TAG, ERR_TOO_MANY_REGISTRATIONS);
            } else if (ERR_INVALID_SENDER.equals(error)) {
                // The sender account is not recognized.
                Log.e(TAG, ERR_INVALID_SENDER);
            } else if (ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
                // Incorrect phone registration with Google. This phone doesn't
                // currently support C2DM.
                Log.e(TAG, ERR_PHONE_REGISTRATION_ERROR);
            }

        } else {
            // The unregistered extra is checked before the registration ID. Unregistration clears
            // both the stored ID and the backoff.
            if (intent.getStringExtra(UNREGISTERED) != null) {
                Log.d(TAG, "Unregistration done.");
                PreferencesUtil.clearRegistraionID(context);
                PreferencesUtil.clearC2DMBackoff(context);
            } else if (registrationID != null) {
                Log.d(TAG, "Registration_id complete");
                Log.v(TAG, "\tregistrationID : " + registrationID);
                // The backoff is reset on success, so a later failure starts over from the initial
                // delay.
                PreferencesUtil.clearC2DMBackoff(context);

                PushMsgHandler.handleRegistrationID(context, registrationID);
            }
        }
    }

    /**
     * Handle to push message handling regardless of receive pattern
     * 
     * @param context
     * @param msg
     * @throws Exception
     */
    public static void handleMsg(Context context, String msg) throws Exception {

        PushMsgHandler.handleMsg(context, msg, "C2DM");
    }

    /**
     * Sending c2dm message to Android c2dm server 
     * 
     * @param context
     */
    public static void certifyC2DM(Context context) {
        Log.d(TAG, "[certifyC2DM]");
        Log.v(TAG, "certifyC2DM: c2dm.sender@push.example");

        // The app extra carries a PendingIntent so the C2DM service can identify the calling
        // package; it is immutable, so the service cannot fill in its intent. The result arrives
        // later as a broadcast that handleRegistration processes.
        Intent c2dm = new Intent(C2DM_REGISTER);
        c2dm.putExtra(APP, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        c2dm.putExtra(SENDER, "c2dm.sender@push.example");

        context.startService(c2dm);
    }

    /**
     * Unregister to c2dm server
     * 
     * @param context
     */
    public static void decertifyC2DM(Context context) {
        Log.d(TAG, "[decertifyC2DM]");
        Intent unreg = new Intent(C2DM_UNREGISTER);

        // Unregistration needs the same app identification but no sender.
        unreg.putExtra(APP, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(unreg);
    }

}

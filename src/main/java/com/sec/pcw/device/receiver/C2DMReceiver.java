/*
 * Forwards C2DM registration results and incoming messages to C2DMHandler, but only while the
 * configured push type is "C2DM"; otherwise every broadcast is logged and dropped. Exceptions from
 * either handler call are caught and logged.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.device.handler.C2DMHandler;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PushUtil;

/**
 * This class processes the received message via C2DM
 */
public class C2DMReceiver extends BroadcastReceiver {
    
    private static final String ACTION_C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_C2DM_RECIEVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String MESSAGE = "message";
    private static final String TAG = "PCWCLIENTTRACE_C2DMReceiver";
    
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		
		Log.i(TAG, "[onReceive] - " + action);
		
		// The type check comes before the action check, so no C2DM intent is processed while
		// another push type is active.
		if(!"C2DM".equals(PushUtil.getPushType(context))) {
			Log.w(TAG, "-- ignored --");
			return;
		}

		if (ACTION_C2DM_REGISTRATION.equals(action)) {
			Log.d(TAG, "ACTION_C2DM_REGISTRATION");
        	
            // Caught so that a failing handler is only logged rather than escaping onReceive.
            try {
                C2DMHandler.handleRegistration(context, intent);
  			} catch (Exception e) {
	            Log.e(TAG, "C2DMHandler.handleRegistration: " + e.getMessage());
	        }
        } else if(ACTION_C2DM_RECIEVE.equals(action)){
			// The text comes from the "message" extra and is handed to C2DMHandler without a null
			// or empty check.
			String msg = intent.getExtras().getString(MESSAGE);
			Log.d(TAG, "C2DM_RECIEVE");
			Log.v(TAG, "\tmsg : " + msg);

			try {
				C2DMHandler.handleMsg(context, msg);
			} catch (Exception e) {
				Log.e(TAG, "C2DMHandler.handleMsg: " + e.getMessage());
			}
		}
	}
}

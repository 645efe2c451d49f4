/*
 * Handles push-service broadcasts for the master account only: registration results and incoming
 * push messages. A registration broadcast first cancels the pending GCM registration retry through
 * PushUtil and then takes one of three paths. A temporary error schedules a backoff retry,
 * unregistration clears the stored ID and backoff, and a new ID resets the backoff and goes to
 * PushMsgHandler. A receive broadcast is recorded with PushMessageTracker, and its "message" extra
 * is passed to PushMsgHandler tagged as GCM. Exceptions from either path's handling are logged,
 * not rethrown.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.device.handler.PushMsgHandler;
import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;
import com.sec.pcw.device.util.PushMessageTracker;

public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("PCWCLIENTTRACE_GCMReceiver","[onReceive] - " + action);

		// Non-master accounts return before the action is examined, so neither registration
		// results nor messages are processed for them.
		if(!AccountUtil.isMasterAccount(context)){
			Log.w("PCWCLIENTTRACE_GCMReceiver","Action ignored because FMM just support in the case of master account");
			return;
		}

		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			Log.d("PCWCLIENTTRACE_GCMReceiver", "ACTION_GCM_REGISTRATION");
			try {
				Intent retryIntent = new Intent("com.sec.pcw.device.GCM_REGISTRATION_RETRY");
				// The retry uses the same action RetryReceiver handles; it is cancelled before the
				// result is read and scheduled again below only on a temporary error.
				PushUtil.cancelRetry(context, retryIntent);

				String registrationId = intent.getStringExtra("registration_id");
				Log.d("PCWCLIENTTRACE_GCMHandler", "[handleRegistration]");
				Log.v("PCWCLIENTTRACE_GCMHandler", "\tregistrationID : " + registrationId);
				String error = intent.getStringExtra("error");
				// The error is checked before "unregistered" and the ID, so an intent that carries
				// both an error and an ID is handled as a failure.
				if (error != null) {
					Log.e("PCWCLIENTTRACE_GCMHandler",
							"Registration failed, should try again later. Error: " + intent.getStringExtra("error"));
					// Only SERVICE_NOT_AVAILABLE and PHONE_REGISTRATION_ERROR reach the retry
					// branch; every other error is just logged and no retry is scheduled.
					if (!"SERVICE_NOT_AVAILABLE".equals(error)
							&& !"PHONE_REGISTRATION_ERROR".equals(error)) {
						if ("ACCOUNT_MISSING".equals(error)) {
							Log.e("PCWCLIENTTRACE_GCMHandler", "ACCOUNT_MISSING");
						} else if ("AUTHENTICATION_FAILED".equals(error)) {
							Log.e("PCWCLIENTTRACE_GCMHandler", "AUTHENTICATION_FAILED");
						} else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
							Log.e("PCWCLIENTTRACE_GCMHandler", "TOO_MANY_REGISTRATIONS");
						} else if ("INVALID_SENDER".equals(error)) {
							Log.e("PCWCLIENTTRACE_GCMHandler", "INVALID_SENDER");
						} else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
							Log.e("PCWCLIENTTRACE_GCMHandler", "PHONE_REGISTRATION_ERROR");
						}
					} else {
						// Temporary failure: schedule another registration attempt with backoff
						Log.e("PCWCLIENTTRACE_GCMHandler", "Error :" + error);
						// The delay is the registration backoff that a success resets (1000 ms by
						// default). The value returned by retryBackoff is stored as the next delay.
						int backoffTimeMs = PreferencesUtil.getC2DMBackoff(context);
						Log.d("PCWCLIENTTRACE_GCMHandler", "Scheduling registration retry, backoff = " + backoffTimeMs);
						int nextBackoffTimeMs = PushUtil.retryBackoff(context,
								new Intent("com.sec.pcw.device.GCM_REGISTRATION_RETRY"), backoffTimeMs);
						PreferencesUtil.setC2DMBackoff(context, nextBackoffTimeMs);
					}
				} else if (intent.getStringExtra("unregistered") != null) {
					Log.d("PCWCLIENTTRACE_GCMHandler", "Unregistration done.");
					// Both the ID and the backoff are dropped, so a later registration failure
					// starts again from the default delay.
					PreferencesUtil.clearRegistraionID(context);
					PreferencesUtil.clearC2DMBackoff(context);
				} else if (registrationId != null) {
					Log.d("PCWCLIENTTRACE_GCMHandler", "Registration_id complete");
					Log.v("PCWCLIENTTRACE_GCMHandler", "\tregistrationID : " + registrationId);
					// The backoff is reset before the ID is handed on, so a later temporary error
					// schedules its retry from the default delay.
					PreferencesUtil.clearC2DMBackoff(context);
					PushMsgHandler.handleRegistrationID(context, registrationId);
				}
			} catch(Exception e) {
				Log.e("PCWCLIENTTRACE_GCMReceiver",
					"GCMHandler.handleRegistration: " + e.getMessage());
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			// The arrival is recorded before the payload is read, so it is counted even when
			// handling the message later fails.
			PushMessageTracker.onPushReceived(context);

			// msg is null when the extra is absent; it is logged and passed on as is.
			String msg = intent.getExtras().getString("message");

			Log.d("PCWCLIENTTRACE_GCMReceiver", "GCM_RECIEVE");
			Log.d("PCWCLIENTTRACE_GCMReceiver",
					"CHECKPOINT1 - RECEIVED PUSH MESSAGE WITH GCM");
			Log.v("PCWCLIENTTRACE_GCMReceiver", "\tmsg : " + msg);
			try {
				// The "GCM" argument tells PushMsgHandler which push channel delivered the
				// message.
				PushMsgHandler.handleMsg(context, msg, "GCM");
			} catch (Exception e) {
				Log.e("PCWCLIENTTRACE_GCMReceiver",
						"GCMHandler.handleMsg: " + e.getMessage());
			}
		}

	}

}

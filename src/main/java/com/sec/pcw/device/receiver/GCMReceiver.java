package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.pcw.device.push.PushMessageHandler;
import com.sec.pcw.device.push.RegistrationManager;
import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.Logger;
import com.sec.pcw.device.util.PushPrefs;
import com.sec.pcw.device.util.PushScheduler;
import com.sec.pcw.device.util.PushMessageTracker;

/**
 * Handles GCM registration results and push messages. Nothing is done unless
 * AccountUtil.isMasterAccount is true, and this is checked before any action is read.
 */
public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.info("PCWCLIENTTRACE_GCMReceiver","[onReceive] - " + action);

		if(!AccountUtil.isMasterAccount(context)){
			Logger.warn("PCWCLIENTTRACE_GCMReceiver","Action ignored because FMM just support in the case of master account");
			return;
		}

		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			Logger.debug("PCWCLIENTTRACE_GCMReceiver", "ACTION_GCM_REGISTRATION");
			try {
				Intent retryIntent = new Intent("com.sec.pcw.device.GCM_REGISTRATION_RETRY");
				// Any pending registration retry alarm is cancelled before the result is examined.
				// Only the temporary-error path below schedules a new one.
				PushScheduler.cancelRetry(context, retryIntent);

				String registrationId = intent.getStringExtra("registration_id");
				Logger.debug("PCWCLIENTTRACE_GCMHandler", "[handleRegistration]");
				Logger.verbose("PCWCLIENTTRACE_GCMHandler", "\tregistrationID : " + registrationId);
				String error = intent.getStringExtra("error");
				if (error != null) {
					Logger.error("PCWCLIENTTRACE_GCMHandler",
							"Registration failed, should try again later. Error: " + intent.getStringExtra("error"));
					// Only SERVICE_NOT_AVAILABLE and PHONE_REGISTRATION_ERROR lead to a retry.
					// Every other error is only logged, and since the alarm was cancelled above,
					// no retry remains pending.
					if (!"SERVICE_NOT_AVAILABLE".equals(error)
							&& !"PHONE_REGISTRATION_ERROR".equals(error)) {
						if ("ACCOUNT_MISSING".equals(error)) {
							Logger.error("PCWCLIENTTRACE_GCMHandler", "ACCOUNT_MISSING");
						} else if ("AUTHENTICATION_FAILED".equals(error)) {
							Logger.error("PCWCLIENTTRACE_GCMHandler", "AUTHENTICATION_FAILED");
						} else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
							Logger.error("PCWCLIENTTRACE_GCMHandler", "TOO_MANY_REGISTRATIONS");
						} else if ("INVALID_SENDER".equals(error)) {
							Logger.error("PCWCLIENTTRACE_GCMHandler", "INVALID_SENDER");
						} else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
							Logger.error("PCWCLIENTTRACE_GCMHandler", "PHONE_REGISTRATION_ERROR");
						}
					} else {
						// Temporary failure: schedule another registration attempt with backoff
						Logger.error("PCWCLIENTTRACE_GCMHandler", "Error :" + error);
						// The delay defaults to 1000 ms when "gcm_backoff" is absent. The value
						// returned by scheduleRetry is stored as the next delay, so repeated
						// failures follow whatever progression scheduleRetry returns.
						int backoffTimeMs = context.getSharedPreferences("com.sec.pcw.device", Context.MODE_PRIVATE)
								.getInt("gcm_backoff", 1000);
						Logger.debug("PCWCLIENTTRACE_GCMHandler", "Scheduling registration retry, backoff = " + backoffTimeMs);
						int nextBackoffTimeMs = PushScheduler.scheduleRetry(context,
								new Intent("com.sec.pcw.device.GCM_REGISTRATION_RETRY"), backoffTimeMs);
						SharedPreferences.Editor editor = context.getSharedPreferences("com.sec.pcw.device", Context.MODE_PRIVATE).edit();
						editor.putInt("gcm_backoff", nextBackoffTimeMs);
						editor.commit();
					}
				} else if (intent.getStringExtra("unregistered") != null) {
					Logger.debug("PCWCLIENTTRACE_GCMHandler", "Unregistration done.");
					PushPrefs.clearRegistrationId(context, "GCM");
					PushPrefs.resetRegistrationBackoff(context);
				} else if (registrationId != null) {
					Logger.debug("PCWCLIENTTRACE_GCMHandler", "Registration_id complete");
					Logger.verbose("PCWCLIENTTRACE_GCMHandler", "\tregistrationID : " + registrationId);
					// The backoff is reset before onRegistered, so a later failure starts again
					// from the default delay.
					PushPrefs.resetRegistrationBackoff(context);
					RegistrationManager.onRegistered(context, registrationId, "GCM");
				}
			} catch(Exception e) {
				Logger.error("PCWCLIENTTRACE_GCMReceiver",
					"GCMHandler.handleRegistration: " + e.getMessage());
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			// Counted before the message is parsed, so every received push is tracked even when
			// handling throws.
			PushMessageTracker.onPushReceived(context);

			String msg = intent.getExtras().getString("message");

			Logger.debug("PCWCLIENTTRACE_GCMReceiver", "GCM_RECIEVE");
			Logger.debug("PCWCLIENTTRACE_GCMReceiver",
					"CHECKPOINT1 - RECEIVED PUSH MESSAGE WITH GCM");
			Logger.verbose("PCWCLIENTTRACE_GCMReceiver", "\tmsg : " + msg);
			// Exceptions from the handler are logged and swallowed so a bad message ends here.
			try {
				PushMessageHandler.handleMessage(context, msg);
			} catch (Exception e) {
				Logger.error("PCWCLIENTTRACE_GCMReceiver",
						"GCMHandler.handleMsg: " + e.getMessage());
			}
		}

	}

}

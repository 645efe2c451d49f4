/*
 * Reacts to system broadcasts for the master account, mostly by clearing stored push and login
 * state and rerunning PCWHandler.ensureRegistration. Boot and an update of this app clear login
 * state and register again, while removal or install of the com.sec.spp.push package adjusts the
 * stored registration. Connectivity loss clears login state; reconnection is debounced through a
 * static Handler that starts registration 5 seconds after the last connect broadcast. Account
 * changes request C2DM setup, and the reactivation-lock and remote-control "on" actions load auth
 * info on a thread, then store its server URL or schedule a token retry. clearLoginState is the
 * shared reset of the account, the token and several backoffs.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.sec.pcw.device.handler.PCWHandler;
import com.sec.pcw.device.osp.AuthInfo;
import com.sec.pcw.device.osp.OspDeviceLoader;
import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;
import com.sec.pcw.device.util.SecurePreferencesJNI;

import java.util.Arrays;

public class SYSTEMReceiver extends BroadcastReceiver {

	/**
	 * Static so that a delayed message outlives the receiver object that posted it and a later
	 * broadcast can remove it; only message 1 is handled.
	 */
	private static final Handler connectivityHandler = new Handler() {
		public final void handleMessage(Message message) {
			if (message != null) {
				switch (message.what) {
				case 1:
					// obj is the application context put in at obtainMessage below.
					final Context context = (Context) message.obj;
					Log.i("PCWCLIENTTRACE_SYSTEMReceiver",
							"mConnectivityHandler : connected");
					
					if (context != null) {
						// Registration runs on its own thread so the handler's thread is not held
						// by it.
						new Thread(new Runnable() {
							public void run() {
								PCWHandler.ensureRegistration(context);
							}
						}).start();
						// Returning here skips the error log; only an unknown what, a null message
						// or a null context fall through to it.
						return;
					}
					break;
				}
			}
			Log.w("PCWCLIENTTRACE_SYSTEMReceiver",
					"[error] in handleMessage");
		}
	};

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// Non-master accounts return before anything, so boot, package and connectivity events
		// change no stored state for them.
		if(!AccountUtil.isMasterAccount(context)){
			Log.w("PCWCLIENTTRACE_SYSTEMReceiver","Action ignored because FMM just support in the case of master account");
			return;
		}
		
		final String action = intent.getAction();
		// pushTypes has exactly one element, so the loop in the PACKAGE_REPLACED branch runs once.
		final String[] pushTypes = { PushUtil.getPushType(context) };


		Log.i("PCWCLIENTTRACE_SYSTEMReceiver", "[onReceive] - " + action);
		
		// Login state is cleared first, so ensureRegistration starts without the stored account,
		// token or backoffs.
		if ("android.intent.action.BOOT_COMPLETED".equals(action)) { //clear the stored state and sync again
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "ACTION_BOOTUP - Version: 4.70");
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "ACTION_BOOTUP - Push type: " + Arrays.toString(pushTypes));
			clearLoginState(context);	
			PCWHandler.ensureRegistration(context);

			
		} else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
			// The package name is the scheme-specific part of the package: data URI.
			String mPkgName = intent.getData().getSchemeSpecificPart();
			Log.v("PCWCLIENTTRACE_SYSTEMReceiver", "mPkgName:" + mPkgName);
			
			if ("com.sec.spp.push".equals(mPkgName)) {

				boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
				boolean replacing= intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				// An update sends replacing=true and dataRemoved=false, which keeps the
				// registration; a full uninstall, or any removal with data removed, clears the MG
				// mark, the ID and the push type.
				if (replacing && !dataRemoved) { 
					//SPP client is only uninstalled for updating, so its registration is kept.
					Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "SPPClient uninstalled for updating. the deregistraion for spp is ignored.");			
				}
				else {	
					if(dataRemoved) {	
						Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "SPPClient] replacing : " + replacing + ", dataRemoved : " + dataRemoved);
					}
					PreferencesUtil.unmarkMGRegistered(context);
					PreferencesUtil.clearRegistraionID(context);
					PreferencesUtil.clearPushType(context);
				}

			}

		} else if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
			String mPkgName = intent.getData().getSchemeSpecificPart();
			Log.v("PCWCLIENTTRACE_SYSTEMReceiver", "mPkgName:" + mPkgName);

			if ("com.sec.spp.push".equals(mPkgName)) {
				boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

				// A fresh install clears the stored ID while an update keeps it; both cases then
				// request registration.
				if (!replacing) { 
					Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "SPPClient installed . Request register");
					PreferencesUtil.clearRegistraionID(context);
				}
				else { 
					Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "SPPClient updated. The registraion for spp is ignored.");
				}
				
				PCWHandler.ensureRegistration(context.getApplicationContext());

			}

		} else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "ACTION_PACKAGE_REPLACED_START");
			Uri uri = intent.getData();
			// A missing data URI gives null, which never equals this app's package name, so the
			// branch is skipped.
			String mPkgName = uri != null ? uri.getSchemeSpecificPart() : null ;
			if ((context.getPackageName()).equals(mPkgName)) {
				// i is unused, so each pass clears the same three preferences.
				for (int i = 0, count = pushTypes.length; i < count; i++) {
					PreferencesUtil.unmarkMGRegistered(context);
					PreferencesUtil.clearRegistraionID(context);
					PreferencesUtil.clearPushType(context);
				}
				clearLoginState(context);
				PCWHandler.ensureRegistration(context);
				Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "ACTION_PACKAGE_REPLACED_END");
			}

		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			// The extra defaults to false, so a broadcast lacking it is handled as a connect.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (connectivityHandler != null) {
				if (noConnectivity) {
					Log.i("PCWCLIENTTRACE_SYSTEMReceiver", "noConnectivity : "
							+ noConnectivity);
					clearLoginState(context);
				} else {

					// The application context is used because the message outlives this onReceive
					// call and the receiver's context.
					Message message = connectivityHandler.obtainMessage(1,
							context.getApplicationContext());

					
					// Debounce: connects at 0 s and 3 s leave one message, which fires at 8 s and
					// runs ensureRegistration once.
					connectivityHandler.removeMessages(1);
					connectivityHandler.sendMessageDelayed(message, 5000L);
				}
			} else {
				Log.w("PCWCLIENTTRACE_SYSTEMReceiver",
						"[error] mConnectivityHandler is null");
			}
		} else if (intent.getAction().equals(
				"android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "LOGIN_ACCOUNTS_CHANGED_ACTION");
			// An account change only requests C2DM setup; no stored state is cleared here.
			PCWHandler.initGoogleAccountAndRequestC2DM(context);
		} else if ("android.settings.reactivationlock_on".equals(intent.getAction())
				|| "android.settings.remotecontrol_on".equals(intent.getAction())) { 
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "save secure data");
			new Thread(new Runnable() {

				@Override
				public void run() {
					OspDeviceLoader loader = new OspDeviceLoader(context);
					AuthInfo info = loader.loadAuthInfo();
					// With valid auth info its server URL is stored through SecurePreferencesJNI;
					// otherwise a token retry is scheduled.
					if (info != null && info.isValid(context)) {
						SecurePreferencesJNI.getInstance().storeString(info.getServerUrl());
					} else {						
						Intent receiverIntent = new Intent("com.sec.pcw.device.TOKEN_RETRY");
						// Any existing schedule for this action is cancelled before a new one is
						// made; RetryReceiver answers TOKEN_RETRY by rerunning ensureRegistration.
						PushUtil.cancelRetry(context, receiverIntent); //just for removing registered intent

						// The token backoff grows independently of the others; clearLoginState
						// resets it.
						int backoffTimeMs = PreferencesUtil.getTokenBackoff(context);
						int nextBackoffTimeMs = PushUtil.retryBackoff(context, receiverIntent, backoffTimeMs);
						PreferencesUtil.setTokenBackoff(context, nextBackoffTimeMs);
					}
				}
			}).start();
		} else if ("android.settings.reactivationlock_off".equals(intent.getAction())
				|| "android.settings.remotecontrol_off".equals(intent.getAction())) {
			// The "off" actions only log; the stored server URL is left as is.
			Log.d("PCWCLIENTTRACE_SYSTEMReceiver", "action ignored!!");
		}
	}

	/**
	 * Resets the stored account, the token and the C2DM, HTTP, token, delivery and network
	 * backoffs, in that order; commit() writes synchronously and its result is ignored.
	 */
	private static void clearLoginState(Context context) {
		PreferencesUtil.clearSamsungAccount(context);
		PreferencesUtil.clearC2DMBackoff(context);
		PreferencesUtil.clearHttpBackoff(context);

		SharedPreferences sp = context.getSharedPreferences("com.sec.pcw.device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();    		
		// The token key is removed directly from the "com.sec.pcw.device" preferences file rather
		// than through PreferencesUtil.
		editor.remove("token");
		editor.commit(); 	

		PreferencesUtil.clearTokenBackoff(context);	 	

		PreferencesUtil.clearDeliveryBackoff(context);

		SharedPreferences sp2 = context.getSharedPreferences("com.sec.pcw.device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = sp2.edit();    		
		// network_backoff is removed from that same file with a second editor and commit.
		editor2.remove("network_backoff");
		editor2.commit(); 
	}
}

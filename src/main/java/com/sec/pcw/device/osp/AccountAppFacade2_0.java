/*
 * Replaces the base lookup with a request/response exchange. requestAuthInfoUpdate registers a
 * receiver for the access-token response, broadcasts a request with the client id, secret, package
 * name and wanted fields, and then blocks for up to the given interval. The receiver fills
 * updatedAuthInfo from the reply and sets authUpdated before waking the waiter; getRemoteAuthInfo
 * just returns that object. getAuthInfo starts from loadAuthInfo, which reads encrypted
 * preferences, checks the MCC and can restore from PushPrefs. Only when that result is invalid
 * does it retry the request up to three times, saving a valid answer or clearing storage.
 */
package com.sec.pcw.device.osp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.sec.pcw.device.util.Logger;
import com.sec.pcw.device.util.PhoneInfo;
import com.sec.pcw.device.util.PushPrefs;
import com.sec.pcw.device.util.constants.StringTable;

public class AccountAppFacade2_0 extends AccountAppFacade {

	/**
	 * Non-null only between registerAuthReceiver and unregisterUpdateReceiver; it marks a request
	 * in flight and is the wait/notify monitor.
	 */
	protected BroadcastReceiver updateReceiver;

	/**
	 * Null means no reply yet; the receiver sets a new object for success and failure alike.
	 */
	protected AuthInfo updatedAuthInfo = null;

	protected class AuthInfoUpdateReceiver2_0 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0", "onReceive() ");
			String uid = intent
					.getStringExtra(StringTable
							.decode(StringTable.EXTRA_CLIENT_ID));
			if (appInfo.getClientId().equals(uid)
					&& updateReceiver != null) {
				// A missing result code defaults to -999 and falls into the failure branch.
				int resultCode = intent
						.getIntExtra(StringTable
								.decode(StringTable.EXTRA_RESULT_CODE),
								-999);
				// Created before the switch, so even a failure reply marks that an answer arrived.
				updatedAuthInfo = new AuthInfo();
				switch (resultCode) {
				case Activity.RESULT_OK:
					String token = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_ACCESS_TOKEN));
					String userId = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_USER_ID));
					String mcc = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_MCC));
					String countryCode = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_COUNTRY_CODE));
					String serverUrl = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_SERVER_URL));
					updatedAuthInfo.setServerUrl(serverUrl);
					updatedAuthInfo.setUserId(userId);
					updatedAuthInfo
							.setMcc(mcc);
					updatedAuthInfo
							.setCountryCode(countryCode);
					// The token is read only to log whether it is present; it is not stored in
					// updatedAuthInfo.
					Logger.verbose("PCWCLIENTTRACE_AccountAppFacade2_0", "token : "
							+ (token != null ? "<hidden>" : "null")
							+ ", auth info : " + updatedAuthInfo.toString());
					Logger
							.debug("PCWCLIENTTRACE_AccountAppFacade2_0",
									"Success response to auth info update, from samsung account app.");
					authUpdated = true;
					break;

				default:
					String message = intent
							.getStringExtra(StringTable
									.decode(StringTable.EXTRA_ERROR_MESSAGE));
					Logger
							.warn("PCWCLIENTTRACE_AccountAppFacade2_0",
									"Fail response to auth info update, from samsung account app.");
					Logger.warn("PCWCLIENTTRACE_AccountAppFacade2_0", "[ code : " + resultCode
							+ ", message : " + message + " ]");
					authUpdated = false;
					break;
				}
				if (updateReceiver != null) {
					try {
						synchronized (updateReceiver) {
							updateReceiver.notify();
						}
					} catch (Exception ignored) {
					}
				}

			}
		}
	}

	public AccountAppFacade2_0(Context context, AppInfo info) {
		super(context, info);
		if (info == null || !info.isValid()) {
			throw new IllegalArgumentException("app info is invalid.");
		}

	}

	protected boolean requestAuthInfoUpdate(long interval, String expiredAccessToken) {
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0", "request AuthInfo Update");
		// A new request is sent only when none is pending; otherwise the call just waits on the
		// existing receiver.
		if (updateReceiver == null) {
			// Reset before sending so that a result from an earlier round is never mistaken for
			// this one.
			authUpdated = false;
			updatedAuthInfo = null;
			// Dispatches to the override below, which registers updateReceiver rather than the
			// base authReceiver.
			registerAuthReceiver();
			Intent intent = new Intent(StringTable
					.decode(StringTable.ACTION_REQUEST_ACCESS_TOKEN));
			intent.putExtra(StringTable
					.decode(StringTable.EXTRA_CLIENT_ID), appInfo
					.getClientId());
			intent.putExtra(StringTable
					.decode(StringTable.EXTRA_CLIENT_SECRET),
					appInfo.getClientSecret());
			intent.putExtra(StringTable
					.decode(StringTable.EXTRA_REQUEST_MODE),
					StringTable.decode(StringTable.REQUEST_MODE_VALUE));
			intent
					.putExtra(StringTable
							.decode(StringTable.EXTRA_PACKAGE_NAME),
							context
									.getPackageName());
			intent.putExtra(StringTable
					.decode(StringTable.EXTRA_REQUEST_VERSION),
					StringTable.decode(StringTable.REQUEST_VERSION_VALUE));
			intent
					.putExtra(
							StringTable
									.decode(StringTable.EXTRA_ADDITIONAL_FIELDS),
							new String[] {
									StringTable
											.decode(StringTable.EXTRA_USER_ID),
									StringTable
											.decode(StringTable.EXTRA_COUNTRY_CODE),
									StringTable
											.decode(StringTable.EXTRA_MCC),
									StringTable
											.decode(StringTable.EXTRA_SERVER_URL) });
			if (expiredAccessToken != null) {
				intent.putExtra(StringTable
						.decode(StringTable.EXTRA_EXPIRED_ACCESS_TOKEN),
						expiredAccessToken);
			}
			// The receiver is registered before the broadcast, so an immediate reply is not lost.
			context.sendBroadcast(intent);
		}
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0", "wait update auth info.. "
				+ interval);
		if (updateReceiver != null) {
			try {
				synchronized (updateReceiver) {
					// Checked under the same lock the receiver notifies with, so a reply that
					// already arrived skips the wait; otherwise it waits until notified or
					// interval ms pass, for example 60000 for one minute.
					if (updatedAuthInfo == null) { // no reply yet
						updateReceiver.wait(interval);
					}
				}
			} catch (InterruptedException ignored) {
			}
		}
		// Always unregisters, so the next call sends a fresh request; on timeout authUpdated is
		// still false.
		unregisterUpdateReceiver();
		return authUpdated;
	}

	@Override
	protected final synchronized void registerAuthReceiver() {
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0",
				"register AuthInfo UpdateReceiver v2.0");
		if (updateReceiver == null) {
			updateReceiver = new AuthInfoUpdateReceiver2_0();
			// Listens only for the response action, not the base class's update actions.
			IntentFilter filter = new IntentFilter(
					StringTable
							.decode(StringTable.ACTION_ACCESS_TOKEN_RESPONSE));
			context.registerReceiver(updateReceiver, filter);
		}
	}

	private void unregisterUpdateReceiver() {
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0",
				"unregister AuthInfo UpdateReceiver v2.0");
		if (updateReceiver != null) {
			try {
				context.unregisterReceiver(updateReceiver);
			} catch (Exception ignored) {
			} finally {
				updateReceiver = null;
			}
		}
	}

	@Override
	public final AuthInfo getAuthInfo() {
		AuthInfo info = loadAuthInfo();
		if (!info.isValid(context)) {
			// Taken from the stored record and sent with each request as the expired token.
			String expiredAccessToken = readStoredAuthInfo().getAccessToken();
			info = null;
			// Up to three rounds of up to 60 seconds each, so the call can block for about three
			// minutes.
			for (int i = 0; i < 3; i++) {
				Logger.verbose("PCWCLIENTTRACE_AccountAppFacade2_0", "[getUpdatedAuthInfo] count : ["
						+ i + "]");
				if (this.requestAuthInfoUpdate(60 * 1000, expiredAccessToken)) {
					info = getRemoteAuthInfo();
					// A success that yields invalid info triggers another round; the loop stops
					// early only once valid info is saved.
					if (info != null && info.isValid(context)) {
						saveAuthInfo(info);
						break;
					}
				}
			}

			// info is still null only when no round reported success; then stored fields are
			// cleared and an empty AuthInfo is returned.
			if (info == null) {
				info = new AuthInfo();
				clearAuthInfo();
			}
		}
		return info;

	}

	@Override
	public final AuthInfo loadAuthInfo() {
		AuthInfo info = readStoredAuthInfo();
		String mcc = PhoneInfo.getMcc(context);
		// A different or unknown device MCC drops the stored user id; for example, a stored MCC of
		// "450" with a device MCC of "310" clears it.
		if (mcc == null || !mcc.equals(info.getMcc())) {
			info.setUserId((String) null);
		}
		
		if (!info.isValid(context)) {
			Logger.debug("PCWCLIENTTRACE_AccountAppFacade2_0", "this is invalid auth info, but try restoring from secure data");
			// The restored info is saved only if valid but is returned either way.
			info = PushPrefs.restoreAuthInfo();
			if (info.isValid(context)) {
				saveAuthInfo(info);
			}
		}
		
		return info;
	}

	/**
	 * Writes server URL, MCC, user id and country code, each encrypted with the content key; the
	 * access token is not stored.
	 */
	private void saveAuthInfo(AuthInfo info) {
		if (info == null) {
			throw new NullPointerException("auth info is null.");
		}
		SharedPreferences prefs = context.getSharedPreferences(
				StringTable.decode(StringTable.PREFS_NAME), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(StringTable
				.decode(StringTable.PREF_SERVER_URL), encrypt(info
				.getServerUrl()));
		editor.putString(StringTable
				.decode(StringTable.PREF_MCC), encrypt(info
				.getMcc()));
		editor
				.putString(
						StringTable
								.decode(StringTable.PREF_USER_ID),
						encrypt(info.getUserId()));
		editor.putString(StringTable
				.decode(StringTable.PREF_COUNTRY_CODE), encrypt(info
				.getCountryCode()));
		editor.commit();
	}

	private AuthInfo readStoredAuthInfo() {
		SharedPreferences prefs = context.getSharedPreferences(
				StringTable.decode(StringTable.PREFS_NAME), Context.MODE_PRIVATE);
		String serverUrl = prefs.getString(StringTable
				.decode(StringTable.PREF_SERVER_URL), null);
		String mcc = prefs.getString(StringTable
				.decode(StringTable.PREF_MCC), null);
		String userId = prefs
				.getString(
						StringTable
								.decode(StringTable.PREF_USER_ID),
						null);
		String countryCode = prefs.getString(StringTable
				.decode(StringTable.PREF_COUNTRY_CODE), null);
		AuthInfo info = new AuthInfo();
		// Both MCC and user id must be stored; otherwise an empty AuthInfo is returned.
		if (mcc != null && userId != null) {
			info.setServerUrl(decrypt(serverUrl));
			info.setMcc(decrypt(mcc));
			info.setUserId(decrypt(userId));
			info.setCountryCode(decrypt(countryCode));
		}
		return info;
	}

	@Override
	public final void clearAuthInfo() {
		SharedPreferences prefs = context.getSharedPreferences(
				StringTable.decode(StringTable.PREFS_NAME), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes exactly the four keys that saveAuthInfo writes.
		editor.remove(StringTable.decode(StringTable.PREF_SERVER_URL));
		editor.remove(StringTable.decode(StringTable.PREF_MCC));
		editor.remove(StringTable.decode(StringTable.PREF_USER_ID));
		editor.remove(StringTable.decode(StringTable.PREF_COUNTRY_CODE));
		editor.commit();
	}

	@Override
	protected final AuthInfo getRemoteAuthInfo() {
		// Returns the last reply's object, or null if no reply came since the last reset.
		return updatedAuthInfo;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases only the update receiver registered by this class.
		unregisterUpdateReceiver();
	}

	@Override
	public final String getServerUrl() {
		// Goes through getAuthInfo, so it can block on update requests when the stored info is
		// invalid.
		return getAuthInfo().getServerUrl();
	}

}

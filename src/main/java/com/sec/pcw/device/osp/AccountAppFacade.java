/*
 * Reads the account user id, access token, token secret and server URL that another app publishes
 * through content providers, and decrypts them with a key loaded once in the constructor.
 * loadAuthInfo keeps a locally stored encrypted user id only while it equals the id the identity
 * provider currently reports. getRemoteAuthInfo looks up the token row by client id and then adds
 * the user id and server URL. A broadcast receiver added by registerAuthReceiver sets authUpdated
 * from success or failure broadcasts for this client id and wakes any thread waiting on the
 * receiver object; finalize unregisters it.
 */
package com.sec.pcw.device.osp;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.sec.pcw.device.util.CryptoUtil;
import com.sec.pcw.device.util.DeviceInfo;
import com.sec.pcw.device.util.Logger;
import com.sec.pcw.device.util.constants.StringTable;

public class AccountAppFacade {

	protected Context context;

	protected BroadcastReceiver authReceiver;

	/**
	 * Written on the receiver's thread and read by the thread that waited on authReceiver; it
	 * becomes true only after a success broadcast for this client.
	 */
	protected boolean authUpdated;

	protected AppInfo appInfo;

	/**
	 * Shared by encrypt and decrypt; stays null if loading the key fails in the constructor.
	 */
	private String contentKey = null;

	private static final Uri tokenUri = Uri.parse(StringTable
			.decode(StringTable.TOKEN_CONTENT_URI));
	private static final Uri userIdUri = Uri.parse(StringTable
			.decode(StringTable.IDENTITY_CONTENT_URI));

	/**
	 * Both branches require the broadcast's client id to equal appInfo's and a registered
	 * receiver; broadcasts for other clients are ignored and wake nobody.
	 */
	protected class AuthInfoUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("PCWCLIENTTRACE_AccountAppFacade", "onReceive() ");
			String action = intent.getAction();
			String uid = intent.getStringExtra(StringTable
					.decode(StringTable.EXTRA_UPDATED_CLIENT_ID));
			if (StringTable.decode(StringTable.ACTION_AUTH_INFO_UPDATED).equals(
					action)
					&& appInfo.getClientId().equals(uid)
					&& authReceiver != null) {

				Logger
						.debug("PCWCLIENTTRACE_AccountAppFacade",
								"Success response to auth info update, from samsung account app.");
				authUpdated = true;
				try {
					// notify must hold the monitor of authReceiver, so any waiter has to wait on
					// that same object.
					synchronized (authReceiver) {
						authReceiver.notify();
					}
				} catch (Exception ignored) {
				}
			} else if (StringTable.decode(StringTable.ACTION_AUTH_INFO_UPDATE_FAILED).equals(
					action)
					&& appInfo.getClientId().equals(uid)
					&& authReceiver != null) {

				Logger
						.debug("PCWCLIENTTRACE_AccountAppFacade",
								"Fail response to auth info update, from samsung account app.");
				authUpdated = false;
				try {
					synchronized (authReceiver) {
						authReceiver.notify();
					}
				} catch (Exception ignored) {
				}
			}
		}
	}

	public AccountAppFacade(Context context, AppInfo info) {
		if (info == null || !info.isValid()) {
			throw new IllegalArgumentException("app info is invalid.");
		}
		this.context = context;
		this.appInfo = info;
		try {
			// A failure here is only logged, so construction still succeeds with a null key.
			contentKey = CryptoUtil.getContentKey(context);
		} catch (Exception e) {
			Logger
					.error("PCWCLIENTTRACE_AccountAppFacade",
							"Failed to retrive content key");
		}

	}

	protected synchronized void registerAuthReceiver() {
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade",
				"register AuthInfoUpdateReceiver");
		// Only the first call registers; later calls keep the existing receiver.
		if (authReceiver == null) {
			authReceiver = new AuthInfoUpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(StringTable.decode(StringTable.ACTION_AUTH_INFO_UPDATED));
			filter.addAction(StringTable.decode(StringTable.ACTION_AUTH_INFO_UPDATE_FAILED));
			context.registerReceiver(authReceiver, filter);
		}
	}

	public AuthInfo getAuthInfo() {
		return loadAuthInfo();
	}

	public AuthInfo loadAuthInfo() {
		SharedPreferences prefs = context.getSharedPreferences(
				StringTable.decode(StringTable.PREFS_NAME), Context.MODE_PRIVATE);
		String encryptedUserId = prefs.getString(StringTable
				.decode(StringTable.PREF_USER_ID), null);
		AuthInfo info = new AuthInfo(false);
		if (encryptedUserId != null) {
			info.setUserId(decrypt(encryptedUserId));
		}

		// For example, if the stored id decrypts to "u1" and the provider reports "u2" or nothing,
		// the user id is cleared.
		String userIdFromSSO = getUserId();
		if (userIdFromSSO == null
				|| !userIdFromSSO.equals(info.getUserId())) {
			info.setUserId((String) null);
		}
		// The country code always comes from the device, never from storage.
		info.setCountryCode(DeviceInfo.getCountryCode(context));
		return info;
	}

	public void clearAuthInfo() {
		SharedPreferences prefs = context.getSharedPreferences(
				StringTable.decode(StringTable.PREFS_NAME), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes only the user id key.
		editor.remove(StringTable.decode(StringTable.PREF_USER_ID));
		editor.commit();
	}

	private String getUserId() {
		String ret = null;
		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { StringTable
				.decode(StringTable.COLUMN_IDENTITY_VALUE) };
		String selection = StringTable
				.decode(StringTable.COLUMN_IDENTITY_KEY)
				+ " = ?";
		String[] selectionArgs = new String[] { StringTable
				.decode(StringTable.KEY_USER_ID) };
		try {
			cursor = resolver.query(userIdUri, projection, selection,
					selectionArgs, null);
			// Takes the first matching row; a non-empty value is decrypted and an empty one is
			// returned as is. Errors are logged and give null, and the finally block always closes
			// the cursor.
			if (cursor != null && cursor.moveToNext()) {
				ret = cursor.getString(0);
				if (ret != null && !ret.isEmpty()) {
					ret = decrypt(ret);
				}
			}
		} catch (Exception e) {
			Logger.error("PCWCLIENTTRACE_AccountAppFacade",
					"Failed to get samsung account user id. - " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	

	protected AuthInfo getRemoteAuthInfo() {
		ContentResolver resolver = context.getContentResolver();
		AuthInfo info = new AuthInfo(false);
		Cursor cursor = null;
		String[] projection = {
				StringTable.decode(StringTable.COLUMN_ACCESS_TOKEN),
				StringTable.decode(StringTable.COLUMN_ACCESS_TOKEN_SECRET) };
		String selection = StringTable
				.decode(StringTable.COLUMN_CLIENT_ID)
				+ " = ?";
		String[] selectionArgs = new String[] { appInfo.getClientId() };

		try {
			cursor = resolver.query(tokenUri, projection, selection,
					selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The access token is stored as read; only the secret is decrypted, and an empty
				// secret is left unset.
				info.setAccessToken(cursor.getString(0));
				String tokenSecret = cursor.getString(1);
				if (tokenSecret != null && !tokenSecret.isEmpty()) {
					info.setAccessTokenSecret(decrypt(tokenSecret));
				}
			}

		} catch (Exception e) {
			Logger.error("PCWCLIENTTRACE_AccountAppFacade",
					"Failed to get token and token secret. - "
							+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Runs even when the token query failed, so the result can carry a user id without a
		// token.
		info.setUserId(getUserId());
		info.setServerUrl(getServerUrl());
		return info;
	}
	

	protected final String encrypt(String plain) {
		String ret = null;
		try {
			ret = CryptoUtil.encrypt(contentKey, plain);
		} catch (Exception e) {
			Logger
					.error("PCWCLIENTTRACE_AccountAppFacade",
							"Failed to encryption. return plain text.");
			// Falls back to returning the input unchanged when encryption throws.
			ret = plain;
		}
		return ret;
	}
	

	protected final String decrypt(String cipher) {
		String ret = null;
		try {
			// If decryption throws, ret stays null and null is returned.
			ret = CryptoUtil.decrypt(contentKey, cipher);

		} catch (Exception e) {
			Logger
					.error("PCWCLIENTTRACE_AccountAppFacade",
							"Failed to token info decryption. return plain text.");
		}
		return ret;
	}

	@Override
	protected void finalize() throws Throwable {
		Logger.debug("PCWCLIENTTRACE_AccountAppFacade",
				"unregister AuthInfo UpdateReceiver");
		if (authReceiver != null) {
			try {
				// Unregister errors are swallowed, and the field is cleared either way.
				context.unregisterReceiver(authReceiver);
			} catch (Exception ignored) {
			} finally {
				authReceiver = null;
			}
		}
		super.finalize();
	}

	public String getServerUrl() {
		String url = null;
		Cursor c = null;
		ContentResolver cr = context.getContentResolver();
		try {
			// Reads the Value column of the identity row keyed "ServerUrl" and decrypts it; a
			// missing row or any error yields null.
			c = cr
					.query(Uri
							.parse("content://com.osp.contentprovider.ospcontentprovider/identity"),
							new String[] { "Value" }, "Key = ?",
							new String[] { "ServerUrl" }, null);
			if (c != null && c.moveToNext()) {
				url = c.getString(0);
				if (url != null) {
					url = decrypt(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return url;
	}
}

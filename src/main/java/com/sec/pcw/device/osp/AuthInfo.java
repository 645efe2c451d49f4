package com.sec.pcw.device.osp;

import android.content.Context;
import android.text.TextUtils;

import com.sec.pcw.device.util.AccountUtil;

/**
 * The account app's sign-in on this device: the account name and its account server URL.
 */
public class AuthInfo {

	private final String accountName;
	private final String serverUrl;

	public AuthInfo(String accountName, String serverUrl) {
		this.accountName = accountName;
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Valid while both values are known and the account is still on the device.
	 */
	public boolean isValid(Context context) {
		return !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(serverUrl)
				&& accountName.equals(AccountUtil.getRegisteredSamsungAccount(context));
	}
}

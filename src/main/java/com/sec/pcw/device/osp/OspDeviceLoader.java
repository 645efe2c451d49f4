package com.sec.pcw.device.osp;

import android.content.Context;

import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.PushUtil;

/**
 * Reads the account app's sign-in from the device: its account and the account server URL.
 */
public class OspDeviceLoader {

	private final Context context;

	public OspDeviceLoader(Context context) {
		this.context = context;
	}

	public AuthInfo loadAuthInfo() {
		return new AuthInfo(AccountUtil.getRegisteredSamsungAccount(context),
				PushUtil.getServerUri(context));
	}
}

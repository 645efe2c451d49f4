package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.db.PushDeliveryStore;
import com.sec.pcw.device.push.DeliveryReporter;
import com.sec.pcw.device.push.RegistrationManager;
import com.sec.pcw.device.push.DeviceSyncManager;
import com.sec.pcw.device.util.DeviceInfo;
import com.sec.pcw.device.util.Logger;
import com.sec.pcw.device.util.PushPrefs;
import com.sec.pcw.device.util.PushScheduler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Runs the retry actions fired by scheduled alarms. While the network is unavailable they are
 * dropped, and nothing here reschedules them.
 */
public class RetryReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Retries are skipped while the network is unavailable
		if(false == DeviceInfo.isNetworkAvailable(context)){
			Logger.warn("PCWCLIENTTRACE_RetryReceiver", "Network is not available. " + intent.getAction() + " ignored");
			return;
		}
		
	
		if (intent.getAction().equals(
				"com.sec.pcw.device.C2DM_REGISTRATION_RETRY")) {
			// try to register
			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_C2DM_RETRY");
			RegistrationManager
					.register(context, "C2DM");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.GCM_REGISTRATION_RETRY")) {
			// try to register
			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_GCM_RETRY");
			RegistrationManager
					.register(context, "GCM");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.SPP_REGISTRATION_RETRY")) {
			// try to register
			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_SPP_RETRY");
			RegistrationManager
					.register(context, "SPP");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.NETWORK_ERROR_RETRY")) {
			// try to sync
			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_NETWORK_ERROR_RETRY");
			DeviceSyncManager.sync(context);
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.TOKEN_RETRY")) {
			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_TOKEN_RETRY");
			Intent receiverIntent = new Intent("com.sec.pcw.device.TOKEN_RETRY");
			// Removes the alarm matching this TOKEN_RETRY intent so it does not fire again after
			// this sync.
			PushScheduler.cancelRetry(context, receiverIntent); // just for removing
			// registered intent
			DeviceSyncManager.sync(context);
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.HTTP_REQUEST_RETRY")) {

			final String body = intent.getStringExtra("body");
			final String uri = intent.getStringExtra("uri");
			final String pushType = intent.getStringExtra("pushType");

			Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_HTTP_REQUEST_RETRY: ");
			Logger.verbose("PCWCLIENTTRACE_RetryReceiver", "\turi: " + uri);

			// Network sends run on a new thread, and onReceive returns before it finishes. The
			// extras are read into finals above so the Runnable can use them.
			new Thread(new Runnable() {
				public void run() {
					Logger.debug("PCWCLIENTTRACE_RetryReceiver", "ACTION_HTTP_REQUEST_RETRY Thread");
					try {
						
						// The uri picks the path. The delivery URL resends every pending stored
						// report and ignores "body". The registration URL resends only "body". Any
						// other uri does nothing.
						if(PushScheduler.getDeliveryUrl(context).equals(uri)){

							new PushDeliveryStore(context);
							
							ArrayList<String> contentList = PushDeliveryStore.getPendingReports();
							int length = contentList.size();
							Logger.debug("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT DB Content length: " + length);

							boolean isFailed = false;
							for(int i=0;i<length;i++){
								String content = contentList.get(i);
								String pType=null;
								// The push type is the first match in the order SPP, GCM, C2DM, so
								// content containing both "SPP" and "GCM" is sent as SPP. Empty or
								// unmatched content is skipped and does not set isFailed.
								if(!TextUtils.isEmpty(content)){
									if(-1 != content.indexOf("SPP")){
									    pType = "SPP";
									}else if(-1 != content.indexOf("GCM")){
									    pType = "GCM";
									}else if(-1 != content.indexOf("C2DM")){
									    pType = "C2DM";
									}
								}
								
								String result = null;
																	
								if(!TextUtils.isEmpty(pType)){
								
									result = DeliveryReporter.sendReport(context, content, uri, pType);
									
									if (!("BIZ-0030".equals(result)
											&& "BIZ-0031".equals(result))) {
										isFailed = true;
									}
								} else {
									Logger.warn("PCWCLIENTTRACE_RetryReceiver", "unrecognized push type!! delivery repory ignored!!");
								}
							}
							
							Logger.debug("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT(isfailed): " + isFailed);
								
								
							// Schedule another delivery report attempt when sending failed
							if (isFailed) {
								int backoffTimeMs = PushPrefs.getDeliveryBackoff(context);
								Logger.debug("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT - backoffTimeMs: " + backoffTimeMs);
								
								// The original extras are carried forward so the retry takes the
								// same uri branch.
								Intent receiverIntent = new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY");
								receiverIntent.putExtra("body", body);
								receiverIntent.putExtra("uri", uri);
								receiverIntent.putExtra("pushType", pushType);
								
								int alarmIntentId = PushScheduler.scheduleRetry(context, receiverIntent, backoffTimeMs);
								PushPrefs.setDeliveryBackoff(context, alarmIntentId);
							}
						}else if(PushScheduler.getRegistrationUrl(context).equals(uri)){
							DeliveryReporter.sendReport(context, body, uri, pushType);
						}

					}catch(UnsupportedEncodingException e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "UnsupportedEncodingException: " + e.getMessage());
					}catch(MalformedURLException e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "MalformedURLException: " + e.getMessage());
					}catch(ProtocolException e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "ProtocolException: " + e.getMessage());
					}catch(UnknownHostException e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "UnknownHostException: " + e.getMessage());
					}catch(IOException e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "IOException: " + e.getMessage());
					}catch(Exception e){
						Logger.error("PCWCLIENTTRACE_RetryReceiver", "Exception: " + e.getMessage());
					}
				}
			}).start();
		}
	}
}

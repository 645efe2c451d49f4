/*
 * Acts on the app's retry broadcasts, but only while DeviceUtil reports a network. Registration
 * retries request a push registration ID again, with GCM retries reusing the C2DM path.
 * Network-error and token retries rerun PCWHandler.ensureRegistration. An HTTP request retry runs
 * on a new thread: for the delivery URL it resends every stored report from DBAdapter and
 * reschedules itself with the delivery backoff if any send failed, and for the register URL it
 * resends the carried body once. Backoff state lives in PreferencesUtil, not in the receiver.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.db.DBAdapter;
import com.sec.pcw.device.handler.HttpRequestHandler;
import com.sec.pcw.device.handler.PCWHandler;
import com.sec.pcw.device.handler.PushMsgHandler;
import com.sec.pcw.device.util.DeviceUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class RetryReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Retries are skipped while the network is unavailable
		if(false == DeviceUtil.isNetworkAvailable(context)){
			// Nothing is rescheduled on this path, so a retry that arrives offline is dropped by
			// this receiver.
			Log.w("PCWCLIENTTRACE_RetryReceiver", "Network is not available. " + intent.getAction() + " ignored");
			return;
		}
		
	
		if (intent.getAction().equals(
				"com.sec.pcw.device.C2DM_REGISTRATION_RETRY")) {
			// try to register
			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_C2DM_RETRY");
			PushMsgHandler
					.requestPushRegistrationID(context, "C2DM");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.GCM_REGISTRATION_RETRY")) {
			// try to register
			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_GCM_RETRY");
			// GCM registers as C2DM does
			PushMsgHandler
					.requestPushRegistrationID(context, "C2DM");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.SPP_REGISTRATION_RETRY")) {
			// try to register
			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_SPP_RETRY");
			PushMsgHandler
					.requestPushRegistrationID(context, "SPP");
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.NETWORK_ERROR_RETRY")) {
			// try to sync
			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_NETWORK_ERROR_RETRY");
			// Network-error and token retries lead to the same ensureRegistration call.
			PCWHandler.ensureRegistration(context);
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.TOKEN_RETRY")) {
			// Unlike the network-error path, this one cancels its own pending schedule before
			// rerunning registration.
			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_TOKEN_RETRY");
			Intent receiverIntent = new Intent("com.sec.pcw.device.TOKEN_RETRY");
			PushUtil.cancelRetry(context, receiverIntent); // just for removing
			// registered intent
			PCWHandler.ensureRegistration(context);
		} else if (intent.getAction().equals(
				"com.sec.pcw.device.HTTP_REQUEST_RETRY")) {

			// The extras are captured as finals so the worker thread can read them and copy them
			// into a rescheduled intent.
			final String body = intent.getStringExtra("body");
			final String uri = intent.getStringExtra("uri");
			final String pushType = intent.getStringExtra("pushType");

			Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_HTTP_REQUEST_RETRY: ");
			Log.v("PCWCLIENTTRACE_RetryReceiver", "\turi: " + uri);

			// The network calls run on a separate thread because onReceive runs on the main
			// thread; the receiver returns at once without waiting for the result.
			new Thread(new Runnable() {
				public void run() {
					Log.d("PCWCLIENTTRACE_RetryReceiver", "ACTION_HTTP_REQUEST_RETRY Thread");
					// Every exception below is only logged, so a failure thrown before isFailed is
					// checked schedules no further retry.
					try {
						
						// The uri decides the mode: the delivery URL resends reports, the register
						// URL resends the body once, and any other uri (including null) does
						// nothing.
						if(PushUtil.getDeliveryURL(context).equals(uri)){

							DBAdapter store = new DBAdapter(context);
							
							// The stored reports are what gets resent here; the body extra is used
							// only to rebuild the rescheduled intent.
							ArrayList<String> contentList = store.selectReport();
							int length = contentList.size();
							Log.d("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT DB Content length: " + length);

							boolean isFailed = false;
							for(int i=0;i<length;i++){
								String content = contentList.get(i);
								String pType=null;
								// The type is found by substring, checked in order SPP, GCM, C2DM;
								// for example, content containing both "SPP" and "GCM" counts as
								// SPP.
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
																	
								// Empty content, or content that names none of the three types, is
								// skipped and does not set isFailed.
								if(!TextUtils.isEmpty(pType)){
								
									result = HttpRequestHandler.requestHttp(context, content, uri);
									
									// Only BIZ-0030 or BIZ-0031 count as success; any other
									// result, including null, marks the batch failed, and the loop
									// still sends the remaining reports.
									if (!("BIZ-0030".equals(result)
											|| "BIZ-0031".equals(result))) {
										isFailed = true;
									}
								} else {
									Log.w("PCWCLIENTTRACE_RetryReceiver", "unrecognized push type!! delivery repory ignored!!");
								}
							}
							
							Log.d("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT(isfailed): " + isFailed);
								
								
							// Schedule another delivery report attempt when sending failed
							if (isFailed) {
								// The delivery backoff is kept apart from the registration and
								// token backoffs, so each retry kind grows its delay separately.
								int backoffTimeMs = PreferencesUtil.getDeliveryBackoff(context);
								Log.d("PCWCLIENTTRACE_RetryReceiver", "PUSH_DELIVERY_REPORT - backoffTimeMs: " + backoffTimeMs);
								
								// The rebuilt intent carries the same three extras, so the next
								// run takes the same branch with the same uri.
								Intent receiverIntent = new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY");
								receiverIntent.putExtra("body", body);
								receiverIntent.putExtra("uri", uri);
								receiverIntent.putExtra("pushType", pushType);
								
								int nextBackoffTimeMs = PushUtil.retryBackoff(context, receiverIntent, backoffTimeMs);
								PreferencesUtil.setDeliveryBackoff(context, nextBackoffTimeMs);
							}
						}else if(PushUtil.getRegisterURL(context).equals(uri)){
							// Sent once; the result is ignored and no retry is scheduled on this
							// path.
							HttpRequestHandler.requestHttp(context, body, uri);
						}

					}catch(UnsupportedEncodingException e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "UnsupportedEncodingException: " + e.getMessage());
					}catch(MalformedURLException e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "MalformedURLException: " + e.getMessage());
					}catch(ProtocolException e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "ProtocolException: " + e.getMessage());
					}catch(UnknownHostException e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "UnknownHostException: " + e.getMessage());
					}catch(IOException e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "IOException: " + e.getMessage());
					}catch(Exception e){
						Log.e("PCWCLIENTTRACE_RetryReceiver", "Exception: " + e.getMessage());
					}
				}
			}).start();
		}
	}
}

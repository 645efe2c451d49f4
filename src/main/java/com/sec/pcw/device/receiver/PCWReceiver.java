/*
 * Routes system and app broadcasts to the device's registration steps. Boot clears every stored
 * backoff and then ensures registration. An account being added stores the user ID and either
 * requests a push ID or sends server registration. An account being removed unregisters from the
 * server and then from the push service. The retry actions re-run whichever step failed. The HTTP
 * retry does its network work on a new thread: it resends either every stored delivery report or a
 * single register or unregister body, and it reschedules itself with a stored backoff when any
 * report fails.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.device.db.DBAdapter;
import com.sec.pcw.device.handler.C2DMHandler;
import com.sec.pcw.device.handler.HttpRequestHandler;
import com.sec.pcw.device.handler.PCWHandler;
import com.sec.pcw.device.handler.PushMsgHandler;
import com.sec.pcw.device.handler.RegistrationHandler;
import com.sec.pcw.device.handler.SPPHandler;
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

/**
 * This receiver is used for device registration to PCS server when the user adds (removes) his account.<p>
 */
public class PCWReceiver extends BroadcastReceiver {

	/**
	 * Broadcast Action: Do BOOTUP when the device is started.
	 */
	private static final String ACTION_BOOTUP = "android.intent.action.BOOT_COMPLETED";

	/**
	 * Broadcast Action: Do registration to the server when sign up account is
	 * finished by user. Samsung account registers this broadcast when sign up
	 * account is finished.<p>
	 */
	private static final String ACTION_REGISTRATION_COMPLETED = "android.intent.action.REGISTRATION_COMPLETED";
	
	/**
	 * Broadcast Action: Do unregistration to the server when the account is
	 * removed from device. Samsung account registers this broadcast when the
	 * account is removed.<p>
	 */
	private static final String ACTION_REGISTRATION_CANCELED = "android.intent.action.REGISTRATION_CANCELED";
	
	/**
	 * Broadcast Action: Do C2DM registration to C2DM server when C2DM
	 * registration has failed..<p>
	 */
	public static final String ACTION_C2DM_RETRY = "com.sec.pcw.device.C2DM_REGISTRATION_RETRY";
	
	/**
	 * Sent with "body" and "uri" extras, including by this receiver itself when a delivery report
	 * fails.
	 */
	public static final String ACTION_HTTP_REQUEST_RETRY = "com.sec.pcw.device.HTTP_REQUEST_RETRY";
	
	/**
	 * Handled by re-running the same ensureRegistration call that boot uses.
	 */
	public static final String ACTION_NETWORK_ERROR_RETRY = "com.sec.pcw.device.NETWORK_ERROR_RETRY";
	
	/**
     * Broadcast Action: Do SPP registration to SPP server when SPP
     * registration has failed..<p>
     */
    public static final String ACTION_SPP_RETRY = "com.sec.pcw.device.SPP_REGISTRATION_RETRY";
	
	/**
	 * Bundle object : return the user id
	 */
	private static final String LOGIN_ID = "login_id";
	private static final String TAG = "PCWCLIENTTRACE_PCWReceiver";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// Read once, so every branch that passes a push type uses the same value.
		String pushType = PushUtil.getPushType(context);

		if(intent.getAction().equals(ACTION_BOOTUP)) {
			
			Log.d(TAG, "ACTION_BOOTUP - Version: 4.18");
			Log.d(TAG, "ACTION_BOOTUP - Push type: " + pushType);

			// Clear old data
			PreferencesUtil.clearC2DMBackoff(context);
			// Clearing every backoff here means retry delays from before the restart do not carry
			// over into this boot.
			PreferencesUtil.clearSPPBackoff(context);
			PreferencesUtil.clearHttpBackoff(context);
			PreferencesUtil.clearDeliveryBackoff(context);
			PreferencesUtil.cleartNetworkErrorBackoff(context);
			
			PCWHandler.ensureRegistration(context);
			
		} else if(intent.getAction().equals(ACTION_REGISTRATION_COMPLETED)) {
			// Without extras there is no user ID, so nothing is stored or registered.
			if (intent.getExtras() == null) {
				Log.e(TAG, "ACTION_REGISTRATION_COMPLETED - Bundle object(" + LOGIN_ID + ") is null.");
			} else {
				String userId = intent.getExtras().getString(LOGIN_ID);
				// Saved before either branch, so the account is recorded whether registration is
				// sent now or waits for a push ID.
				PreferencesUtil.setSamsungAccount(context, userId);

				Log.d(TAG, "ACTION_REGISTRATION_COMPLETED");
				Log.v(TAG, "\tuserId : " + userId);
				
				// check whether registation ID is null or empty
				if(PreferencesUtil.getRegistraionID(context) == null
						|| PreferencesUtil.getRegistraionID(context).equals("")) {
					// With no stored push ID (null or ""), a push ID is requested instead of
					// sending server registration.
					Log.w(TAG, "Registration id is empty or null");
					// request push registration ID
					PushMsgHandler.requestPushRegistrationID(context, pushType);
				} else {
					// send registration to DSCLIENT
					RegistrationHandler.dispatchRegistration(context, userId, true);
				}
			}
		} else if(intent.getAction().equals(ACTION_REGISTRATION_CANCELED)) {
			if (intent.getExtras() == null) {
				Log.e(TAG, "ACTION_REGISTRATION_CANCELED - Bundle object(" + LOGIN_ID + ") is null.");
			}else{
				String userId = intent.getExtras().getString(LOGIN_ID);
				
				Log.d(TAG, "ACTION_REGISTRATION_CANCELED");
				Log.v(TAG, "\tuserId : " + userId);
				
				//send unregistration to DSCLIENT
				RegistrationHandler.sendUnregistrationDSClient(context, userId);
				//unregister the client from push server
				PushMsgHandler.deregisterPushRegistrationID(context, pushType);
			}
		} else if(intent.getAction().equals(ACTION_C2DM_RETRY)) {
			Log.d(TAG, "ACTION_C2DM_RETRY");
			// Re-runs C2DM certification after a failed C2DM registration.
			C2DMHandler.certifyC2DM(context);
		} else if (intent.getAction().equals(ACTION_SPP_RETRY)) {
            Log.d(TAG, "ACTION_SPP_RETRY");
            // Receives the retry broadcast that SPPHandler schedules with its backoff and simply
            // registers again.
            SPPHandler.registerAtSPP(context);
        }else if(intent.getAction().equals(ACTION_NETWORK_ERROR_RETRY)) {
			Log.d(TAG, "ACTION_NETWORK_ERROR_RETRY");
			PCWHandler.ensureRegistration(context);
		} else if (intent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
		    Log.d(TAG, "LOGIN_ACCOUNTS_CHANGED_ACTION");
            
	        // Runs whatever the current push type is.
	        PCWHandler.initGoogleAccountAndRequestC2DM(context);	        
	        
		} else if (intent.getAction().equals(ACTION_HTTP_REQUEST_RETRY)) {
			// Read before the thread starts; the Runnable captures these final values.
			final String body = intent.getStringExtra("body");
			final String uri = intent.getStringExtra("uri");
			Log.d(TAG, "ACTION_HTTP_REQUEST_RETRY: ");
			Log.v(TAG, "\turi: " + uri);
			// With no network the retry is dropped and no new backoff is scheduled.
			if(DeviceUtil.isNetworkAvailableVer2(context)) {
				// Keeps the blocking HTTP requests off the main thread that runs onReceive;
				// onReceive returns before they finish.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "ACTION_HTTP_REQUEST_RETRY Thread");
						try {
							String deliveryUrl = PushUtil.getDeliveryURL(context);
							// For the delivery URL, the intent's body is ignored and every report
							// stored in the database is resent.
							if(deliveryUrl.equals(uri)) {
								DBAdapter dbAdapter = new DBAdapter(context);
								ArrayList<String> deliveryBodies = dbAdapter.selectReport();
								 
								boolean isfailed = false;
								int lengthOFdeliveryBodies = deliveryBodies.size();
								Log.d(TAG, "PUSH_DELIVERY_REPORT DB Content length: " + lengthOFdeliveryBodies);
								
								// The loop does not stop at the first failure. For example, with
								// three reports returning BIZ-0030, another code and BIZ-0031, all
								// three are sent and isfailed ends up true.
								for(int i=0; i<lengthOFdeliveryBodies; ++i){
									String errorCode = HttpRequestHandler.requestHttp(context, deliveryBodies.get(i), uri);
									
									// Any other result, null included, counts as a failure.
									if(!"BIZ-0030".equals(errorCode)
											&& !"BIZ-0031".equals(errorCode)) {
										isfailed = true;
									}
								}
								Log.d(TAG, "PUSH_DELIVERY_REPORT(isfailed): " + isfailed);
								
								if(isfailed) {
									int backoffTimeMs = PreferencesUtil.getDeliveryBackoff(context);
									Log.d(TAG, "PUSH_DELIVERY_REPORT - backoffTimeMs: " + backoffTimeMs);
									
									// The retry intent carries the same body and uri, so the next
									// run takes the same branch.
									Intent backoffIntent = new Intent(ACTION_HTTP_REQUEST_RETRY);
									backoffIntent.putExtra("body", body);
									backoffIntent.putExtra("uri", uri);
									// retryBackoff schedules the intent and returns the delay to
									// keep; it is stored so the next failure continues the
									// sequence until boot clears it.
									backoffTimeMs = PushUtil.retryBackoff(context, backoffIntent, backoffTimeMs);
									
									PreferencesUtil.setDeliveryBackoff(context, backoffTimeMs);
								}
							} else if (PushUtil.getRegisterURL(context).equals(uri)
									|| PushUtil.getUnRegisterURL(context).equals(uri)) {
								// A register or unregister retry sends the stored body once; its
								// result is not checked and no further retry is scheduled here. A
								// uri matching none of the three URLs does nothing.
								HttpRequestHandler.requestHttp(context, body, uri);
							}
						} catch (UnsupportedEncodingException e) {
							// Each exception is only logged; one thrown inside the report loop
							// skips the remaining reports and the backoff step.
							Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
						} catch (MalformedURLException e) {
							Log.e(TAG, "MalformedURLException: " + e.getMessage());
						} catch (ProtocolException e) {
							Log.e(TAG, "ProtocolException: " + e.getMessage());
						} catch (UnknownHostException e) {
							Log.e(TAG, "UnknownHostException: " + e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, "IOException: " + e.getMessage());
						} catch (Exception e) {
							Log.e(TAG, "Exception: " + e.getMessage());
						}
					}
				}).start();
			} else {
				Log.w(TAG, "Network access is not available(retry mode).");
			}
		} 
	}
}

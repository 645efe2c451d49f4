/*
 * Parses an incoming push message, passes its payload to the DM or DS client by broadcast, and
 * reports delivery to the server; it also manages push registration IDs. handleMsg splits the
 * message on "|" and checks its fields in a fixed order. The first failed check sets an RCV error
 * code, and the code stays RCV-0000 when every check passes. A background thread then posts a
 * delivery report. Any server result other than BIZ-0030 or BIZ-0031 stores the report through
 * DBAdapter and schedules a retry intent, with a backoff kept in preferences. handleRegistrationID
 * stores a new or reissued ID and dispatches server registration when a Samsung account exists.
 */
package com.sec.pcw.device.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.db.DBAdapter;
import com.sec.pcw.device.util.AccountUtil;
import com.sec.pcw.device.util.DeviceUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

import java.io.UnsupportedEncodingException;

public class PushMsgHandler {

	private static final String TAG = "PCWCLIENTTRACE_PushMsgHandler";
	/**
	 * The message ID (first field) must be exactly this many characters, otherwise RCV-0202.
	 */
	private static final int MSG_LENGTH = 30;
	private static final int CLIENT_TYPE_LENGTH = 2;
	private static final int ACTION_CODE_LENGTH = 3;
	/**
	 * DM messages have the form id|DM|payload. DS messages have the form id|DS|x|action|payload,
	 * and the field at index 2 is not read here.
	 */
	private static final int DM_PROTOCOL_COUNT = 3;
	private static final int DS_PROTOCOL_COUNT = 5;
	private static final String PDUS = "pdus";
	private static final String PUSH_MESSAGE = "push_message";
	private static final String IP_PUSH_DM_NOTI_RECEIVED = "android.intent.action.IP_PUSH_DM_NOTI_RECEIVED";
	private static final String IP_PUSH_DS_NOTI_RECEIVED = "android.intent.action.IP_PUSH_DS_NOTI_RECEIVED";

	public static void handleMsg(Context context, String msg, String pushType) throws Exception {

        // Each incoming message resets the delivery backoff that a failed report further down
        // reads and then advances.
        PreferencesUtil.clearDeliveryBackoff(context);

        Log.d(TAG, "[handleMsg]");
        Log.v(TAG, "\tmsg : " + msg);

		String id = "";
		String error = "RCV-0000";

		// String.split drops trailing empty fields. So a 30-character id followed by "|DM|" yields
		// two fields and fails as RCV-0203 (wrong count), not as RCV-0200 (empty payload).
		if (msg.contains("|")) {
			// Trace: a 30-character id, then "DS", any third field, "P01" and "5" passes every
			// check. callDSClient then receives int 5, and the report carries RCV-0000.
			String[] pushMessage = msg.split("\\|");
			id = pushMessage.length > 0 ? pushMessage[0] : "";

			if (!("".equals(id)) && id != null) {
				if (MSG_LENGTH == id.length()) {
					String clientType = pushMessage.length > 1 ? pushMessage[1] : "";

					if (!("".equals(clientType)) && clientType != null) {
						if (CLIENT_TYPE_LENGTH == clientType.length()) {
							if ("DM".equals(clientType)) {
								if (DM_PROTOCOL_COUNT == pushMessage.length) {
									String message = pushMessage[2];

									if (!("".equals(message)) && message != null) {
										// An encoding failure is only logged and leaves error as
										// RCV-0000, so the delivery report still carries that
										// code.
										try{
										    PushMsgHandler.callDMClient(context, message);
										}catch (UnsupportedEncodingException e) {
						                    Log.e(TAG,"UnsupportedEncodingException: " + e.getMessage());
										}
									} else {
										error = "RCV-0200";
										Log.e(TAG, "DM Message is empty or null");
									}
								} else {
									error = "RCV-0203";
									Log.e(TAG,
											"DM PushMSG length is incorrect. Length: "
													+ pushMessage.length);
								}

							} else if ("DS".equals(clientType)) {
								if (DS_PROTOCOL_COUNT == pushMessage.length) {
									String actionCode = pushMessage[3];

									if (!("".equals(actionCode))
											&& actionCode != null) {
										if (ACTION_CODE_LENGTH == actionCode
												.length()) {
											// Only PAY, P01, M01 and C01 are accepted. Any other
											// three-character code gets RCV-0201.
											if (!"PAY"
													.equals(actionCode)
													&& 
													
													!"P01".equals(actionCode)
													&& 
													!"M01".equals(actionCode)
													&& 
													!"C01".equals(actionCode)){
												
												error = "RCV-0201";
												Log.e(TAG,
														"Action code is incorrect. Action code: "
																+ actionCode);
											} else { 
												String message = pushMessage[4];

												if (!("".equals(message))
														&& message != null) {
													try{
                                                        PushMsgHandler.callDSClient(context, actionCode, message);
													}catch (UnsupportedEncodingException e) {
									                    Log.e(TAG,"UnsupportedEncodingException: " + e.getMessage());
													}catch (NumberFormatException e) {
														error = "RCV-0210";
									                    Log.e(TAG,"NumberFormatException: " + e.getMessage());
													}
												} else {
													error = "RCV-0200";
													Log.e(TAG,
															"DS Message is empty or null");
												}
											}
										} else {
											error = "RCV-0202";
											Log.e(TAG,
													"Action code length is incorrect. Length: "
															+ actionCode
																	.length());
										}
									} else {
										error = "RCV-0200";
										Log.e(TAG,
												"DS Action Code is empty or null");
									}
								} else {
									error = "RCV-0203";
									Log.e(TAG,
											"DS PushMSG length is incorrect. Length: "
													+ pushMessage.length);
								}
							} else {
								error = "RCV-0201";
								Log.e(TAG, "Client Type is incorrect. Client Type: "
										+ clientType);
							}

						} else {
							error = "RCV-0202";
							Log.e(TAG,
									"Client Type length is incorrect. Length: "
											+ clientType.length());
						}
					} else {
						error = "RCV-0200";
						Log.e(TAG, "Client Type is empty or null");
					}
				} else {
					error = "RCV-0202";
					Log.e(TAG, "Message ID length is incorrect. Length: "
							+ id.length());
				}
			} else {
				error = "RCV-0200";
				Log.e(TAG, "Message ID is empty or null");
			}
		} else {
			error = "RCV-0204";
			Log.e(TAG, "Message protocol format is invalid");
		}

		// Final copies are needed so the anonymous Runnable below can capture the ID and the error
		// code.
		final String messageId = id;
		final String errorCode = error;

		// Delivery Report
        if( DeviceUtil.isNetworkAvailableVer2(context) )
        {

            new Thread(new Runnable() {
                public void run() {
                	try {
	                    String xml = HttpRequestHandler.getDeliveryReport(context, messageId, errorCode, pushType);
            			String result = HttpRequestHandler.requestHttp(context, xml, PushUtil.getDeliveryURL(context));
            			Log.d(TAG, "PUSH_DELIVERY_REPORT - ErrorCode: "+result);
            			
            			// BIZ-0030 and BIZ-0031 count as accepted. Any other result keeps the
            			// report in the database and schedules a retry.
            			if (!"BIZ-0030".equals(result) && !"BIZ-0031".equals(result)){
            				DBAdapter db = new DBAdapter(context);
            				if (db.insertReport(xml)) {
            					Log.d(TAG, "PUSH_DELIVERY_REPORT [Added to Database]");
            				} else {
            					Log.w(TAG, "PUSH_DELIVERY_REPORT [Added to Database was failed]");
            				}

                            // The current backoff goes to retryBackoff with the retry intent. The
                            // value it returns is stored, so the next failure starts from it.
                            int backoffTimeMs = PreferencesUtil.getDeliveryBackoff(context);
                            Log.d(TAG, "PUSH_DELIVERY_REPORT - backoffTimeMs: "+backoffTimeMs);

                            Intent intent = new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY");
                            intent.putExtra("body", xml);
                            intent.putExtra("uri", PushUtil.getDeliveryURL(context));
                            backoffTimeMs = PushUtil.retryBackoff(context, intent, backoffTimeMs);

                            PreferencesUtil.setDeliveryBackoff(context, backoffTimeMs);
            			}
                	}catch (Exception e) {
                        Log.e(TAG,"Exception: " + e.getMessage());
					}
            	}
            }).start();
        }
        else
        {
            Log.w(TAG, "Network access is not available - Delivery Report");
        }
	}
	
	/**
	 * A dispatched registration uses isFirstRegistration true both when no ID was saved and when
	 * rid equals the saved one. Only a different, reissued ID sets it false, which skips the DS
	 * user ID broadcast in dispatchRegistration.
	 */
	public static void handleRegistrationID(Context context, String rid) {
		Log.i(TAG, "[handleRegistrationID]");

		boolean isFirstRegistration = true;
		String registrationId = PreferencesUtil.getRegistraionID(context);
		boolean hasSamsungAccount = AccountUtil.hasSamungAccount(context);
		String samsungAccount = AccountUtil.getRegisteredSamsungAccount(context);

		if ("".equals(registrationId)) {
			PreferencesUtil.setRegistraionID(context, rid);
			
		} else if (!rid.equals(registrationId)) {
			Log.w(TAG, "Registration ID has been reissued");
			Log.v(TAG, "old Registration ID: " + registrationId);
			Log.v(TAG, "new Registration ID: " + rid);
			
			PreferencesUtil.setRegistraionID(context, rid);
			isFirstRegistration = false;
		}
		
		// Server registration needs both a Samsung account on the device and a non-empty
		// registered account name. Otherwise the ID is only stored.
		if (hasSamsungAccount && !TextUtils.isEmpty(samsungAccount)) {
			RegistrationHandler.dispatchRegistration(context, samsungAccount, isFirstRegistration);
		}
	}
	
	public static void requestPushRegistrationID(Context context, String pushType) {
		Log.i(TAG, "[requestPushRegistrationID] - "+pushType);

        // Under C2DM, no request is made without a Google account. Push types other than C2DM and
        // SPP do nothing.
        if ("C2DM".equals(pushType)) {
            if (AccountUtil.hasGoogleAccount(context)) {
                C2DMHandler.certifyC2DM(context);
            }
        } else if ("SPP".equals(pushType)) {
            SPPHandler.registerAtSPP(context);
        }
	}

	/**
	 * SPP deregistration runs for every push type, including after C2DM decertification.
	 */
	public static void deregisterPushRegistrationID(Context context, String pushType) {
        if ("C2DM".equals(pushType)) {
            C2DMHandler.decertifyC2DM(context);
        } else if ("SPP".equals(pushType)) {
        }

        SPPHandler.deregisterFromSPP(context);
	}

	private static void callDMClient(Context context, String msg) throws UnsupportedEncodingException {
	    Log.d(TAG, "callDMClient");
		Intent intent = new Intent(IP_PUSH_DM_NOTI_RECEIVED);
		// The DM payload is sent as UTF-8 bytes under the "pdus" extra.
		intent.putExtra(PDUS, msg.getBytes("UTF8"));
		context.sendBroadcast(intent);
	}

	/**
	 * The extra's type depends on the action code. PAY sends UTF-8 bytes, while P01, M01 and C01
	 * send the payload parsed as an int, so receivers must read the matching type. A non-numeric
	 * payload throws NumberFormatException to handleMsg.
	 */
	public static void callDSClient(Context context, String actionCode,	String msg) throws UnsupportedEncodingException {
		Log.d(TAG, "callDSClient");
		Intent intent = new Intent(IP_PUSH_DS_NOTI_RECEIVED);

		if (actionCode.equals("PAY")) {
			intent.putExtra(PUSH_MESSAGE, msg.getBytes("UTF8"));
		} 
		else {
			intent.putExtra(PUSH_MESSAGE, Integer.parseInt(msg));
		}
		
		context.sendBroadcast(intent);
	}
}

package com.sec.pcw.device.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.device.R;
import com.sec.pcw.device.db.DBAdapter;
import com.sec.pcw.device.util.DeviceUtil;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PCWSocketFactory;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;
import com.sec.pcw.device.util.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *	PCW Server request Handler including delivery report, Parsing response result and handling PCW Server error code 
 *	On Android Platform, let's think about NetworkOnMainThreadException
 *
 */
public class HttpRequestHandler {
	private final static String TAG = "PCWCLIENTTRACE_HttpRequestHandler";
	private final static String XML_ERROR_CODE = "errorCode";
	private final static String XML_CODE = "code";
	/**
	 * Sent as the deviceType value in every request to the MG server.
	 */
	protected final static int DEVICE_TYPE = 1;
	/**
	 * The charset of request entities and of responses read.
	 */
	public final static String ENCODING_TYPE = "UTF8";
	public final static String RETRY_BODY = "body";
	public final static String RETRY_URI = "uri";
	
	 /**
     * Generate messages to respond to message delivery 
     * 
     * @param context
     * @param messageID
     * @param errorCode
     * @param p_pushType
     * @return
     * @throws Exception
     */
	public static String getDeliveryReport(Context context, String messageID, String errorCode, String p_pushType) throws Exception {
		StringBuilder xmlDoc = new StringBuilder();
		String deviceID = DeviceUtil.getDeviceID(context);
		String pushType;
		
		// A null or empty push type falls back to the configured one.
		if(TextUtils.isEmpty(p_pushType)) {
			pushType = PushUtil.getPushType(context);
		} else {
			pushType = p_pushType;
		}
		
		if(deviceID == null) throw new Exception("Device ID is null.");
		
		xmlDoc.append("<DeliveryReportVO>");
		// Values are inserted without escaping, so they must not contain XML markup characters.
		xmlDoc.append("<messageId>"+messageID+"</messageId>");
		xmlDoc.append("<deviceId>"+deviceID+"</deviceId>");
		xmlDoc.append("<deviceType>"+DEVICE_TYPE+"</deviceType>");
		xmlDoc.append("<pushType>"+pushType+"</pushType>");
		xmlDoc.append("<errorCode>"+errorCode+"</errorCode>");
		// Codes not listed in getDeliveryErrorDescription give a null description, which
		// concatenation writes as the text "null".
		xmlDoc.append("<errorDescription>"+getDeliveryErrorDescription(context, errorCode)+"</errorDescription>");
		xmlDoc.append("</DeliveryReportVO>");
		
		Log.v(TAG, "deliverReportPUSH: "+xmlDoc.toString());
		
		return xmlDoc.toString();
	}
	
	/**
	 * Send a request to the PCW server using HTTP Post Request
	 * 
	 * Error codes handled afterwards:
	 *   unknown-response, DAO-5000, SVC-9001, BIZ-9002       retried
	 *   BIZ-0010, BIZ-0011, BIZ-0012                          push registration success
	 *   BIZ-0020                                              push unregistration
	 *   BIZ-0030, BIZ-0031                                    push delivery report
	 *   SVC-1000, SVC-1001, SVC-1002                          parameter error
	 *   BIZ-3103, BIZ-3104                                    requested error
	 * 
	 * @param  context    context information
	 * @param  body         body information
     * @param  uri          uri information
	 * @return errorCode    response error code
	 */
	public static String requestHttp(Context context, String body, String uri) {
		// This value survives exceptions, 404 and 201-206 responses. The finally block then treats
		// it as retryable unless the URI is the delivery URL.
		String errorCode = "unknown-response";
		Log.d(TAG, "[requestHttp] ");
		Log.v(TAG, "\trequestHttp: "+uri + ", " + body);
		try {
			SchemeRegistry schreg = new SchemeRegistry();
			schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schreg.register(new Scheme("https", new PCWSocketFactory(), 443));

			HttpParams params = new BasicHttpParams();
			ClientConnectionManager m = new ThreadSafeClientConnManager(params, schreg);
			HttpClient client = new DefaultHttpClient(m, params);
			HttpPost httppost = new HttpPost(uri);
			httppost.setHeader("Content-Type", "text/xml");
			StringEntity se = new StringEntity(body, HttpRequestHandler.ENCODING_TYPE);
			se.setContentType("text/xml");
            
			httppost.setEntity(se);
			
			HttpResponse response = client.execute(httppost);
			int responseCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "Response Code: "+responseCode);
			
			HttpEntity resEntity = response.getEntity();
			
			// A 404 leaves errorCode as "unknown-response", and its body is not read.
			if (404 == responseCode) {  // Not Found
				Log.e(TAG, "404 Not Found");
			} else {
				
				String responseMsg;
				// For a 2xx status other than 200, a delivery report is mapped to "SVC-1000". For
				// example, a 201 on the delivery URL yields "SVC-1000", so errorHandling neither
				// retries nor deletes the report.
				if(201 == responseCode || 202 == responseCode || 203 == responseCode || 204 == responseCode || 205 == responseCode || 206 == responseCode) {
					responseMsg = getResponseMsg(resEntity.getContent());
					Log.w(TAG, "Request was successful(except 200): " + responseMsg);
					// Success codes other than 200 are retried, except for delivery reports
					if(PushUtil.getDeliveryURL(context).equals(uri)) {	
						Log.d(TAG, "DeliveryReport error code changes to SVC_1000");
						errorCode = "SVC-1000";	
					} else {
						Log.d(TAG, "retryBackoff");
						retryBackoff(context, body, uri);
					}
				} else {
					responseMsg = getResponseMsg(resEntity.getContent());
					// A 200 or any non-2xx status is parsed as XML. If parsing fails, or the
					// code element is missing, the result is "unknown-response".
					errorCode = getErrorCode(responseMsg, responseCode);
					Log.d(TAG, "Response Message:: "+responseMsg);
				}
			}			
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "[requestHttp] - "+e.toString());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "[requestHttp] - "+e.toString());
		} catch (IOException e) {
			Log.e(TAG, "[requestHttp] - "+e.toString());
		} finally {
			// This runs for every outcome, including uncaught runtime exceptions, so each
			// request's code is always handled once here.
			errorHandling(context, errorCode, body, uri);
		}
		return errorCode;
	}
	
	/**
	 * Handles the error code returned by the PCW server
	 * 
	 * @param context
	 * @param errorCode
	 * @param body
	 * @param uri
	 */
	public static void errorHandling(Context context, String errorCode, String body, String uri) {
		Log.d(TAG, "[errorHandling]");
		Log.v(TAG, "errorHandling: "+uri + ", " + body);
		if("unknown-response".equals(errorCode)) {
			Log.w(TAG, "UNKNOWN_RESPONSE: " + errorCode);
			// Requests to the delivery URL are never rescheduled through the backoff. Their stored
			// report is only removed on BIZ-0030/0031.
			if(!PushUtil.getDeliveryURL(context).equals(uri)) {				
				retryBackoff(context, body, uri);
			} 
		} else if("DAO-5000".equals(errorCode) ||
				  "SVC-9001".equals(errorCode) ||
				  "BIZ-9002".equals(errorCode)) {
			Log.w(TAG, "Internal or Unknown Error: " + errorCode);
			if(!PushUtil.getDeliveryURL(context).equals(uri)) {				
				retryBackoff(context, body, uri);
			} 
		} else if("SVC-1000".equals(errorCode) || "SVC-1001".equals(errorCode) || "SVC-1002".equals(errorCode)) {
			Log.w(TAG, "Parameter Error: " + errorCode);
			if(!PushUtil.getDeliveryURL(context).equals(uri)) {				
				retryBackoff(context, body, uri);	
			}
		} else if("BIZ-3103".equals(errorCode)) {
			Log.w(TAG, "The requested device is not on the list.");
			// These codes end retrying by resetting the backoff without scheduling another
			// attempt.
			PreferencesUtil.clearHttpBackoff(context);
		} else if("BIZ-3104".equals(errorCode)) {
			Log.w(TAG, "The requested message does not exist.");
			PreferencesUtil.clearHttpBackoff(context);
		} else if("BIZ-0030".equals(errorCode) || "BIZ-0031".equals(errorCode)) {	
			if(PushUtil.getDeliveryURL(context).equals(uri)) {		
				Log.d(TAG, "Delivery Report Request was successful - errorCode: " + errorCode);
				DBAdapter helper = new DBAdapter(context);
				try {
					// The request body is the lookup key for the stored report. It is deleted only
					// if a matching row exists, and database errors are logged rather than
					// rethrown.
					boolean isExist = helper.isExistReport(body);
					Log.d(TAG, "Report Status(isExits): "+isExist);
					if(isExist) {
						boolean isDelete = helper.deleteReport(body);
						Log.d(TAG, "Deleive Report Delete: "+isDelete);
					}
				} catch (Exception e) {
					Log.e(TAG, "Delivery Report Exception: " + e.getMessage());
				}			        			
			}
		} else if("BIZ-0010".equals(errorCode) || "BIZ-0011".equals(errorCode) || "BIZ-0012".equals(errorCode)) {
			Log.d(TAG, "The Push Registration was successful - errorCode: " + errorCode);			
			PreferencesUtil.clearHttpBackoff(context);			
			PreferencesUtil.markMGRegistered(context);
		} else if("BIZ-0020".equals(errorCode)) {
			Log.d(TAG, "The Push Unregistration was successful - errorCode: " + errorCode);			
			PreferencesUtil.clearHttpBackoff(context);			
			PreferencesUtil.unmarkMGRegistered(context);
			// This runs after the registered flag is cleared, so it sees the unregistered state.
			PCWHandler.ensureRegistration(context);
		}
	}
	
	/**
	 * Get response message via InputSteam 
	 * @param p_is
	 * @return responseMsg
	 */
	private static String getResponseMsg(InputStream p_is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(p_is, HttpRequestHandler.ENCODING_TYPE));
			String output;
			// readLine drops line terminators, so lines are joined directly; "<a>\n<b/>" becomes
			// "<a><b/>". On a read error, the text read so far is returned.
			while((output = br.readLine()) != null) {
				sb.append(output);
			}
			
		}catch(UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
		}catch(IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		}finally{
			try{
	            if(br != null) br.close();
	            if(p_is != null) p_is.close();
	        }catch(IOException e){
	        	Log.e(TAG, "IOException: " + e.getMessage());
	        }
		}
		Log.v(TAG, "getResponseMsg: " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Parse response XML data and extract error code
	 * 
	 * @param responseXML response xml document
	 * @param responseCode response code
	 * @return error code
	 */
	private static String getErrorCode(String responseXML, int responseCode) {
		Log.d(TAG, "getErrorCode: " + responseXML);
		String errorCode = "unknown-response";
		Element rootElement;
		try {
			rootElement = XMLUtil.getRootElement(responseXML);
			// A 200 response carries its code in an errorCode element; other statuses use a code
			// element.
			if(200 == responseCode) {
				errorCode = XMLUtil.getNodeValue(rootElement, XML_ERROR_CODE);
			}else {
				errorCode = XMLUtil.getNodeValue(rootElement, XML_CODE);
			}
			Log.d(TAG, "getErrorCode: " + errorCode);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException: " + e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, "SAXException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		}
		return errorCode;
	}
	
	/**
	 * Converts the error description for each error code, debug use
	 * 
	 * @param context
	 * @param errorCode
	 * @return message matched with error code
	 */
	public static String getDeliveryErrorDescription(Context context, String errorCode) {
		// Returns null for any code not listed, including a null code.
		String errorDescription = null;
		if("RCV-0000".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0000_msg);
		} else if("RCV-0200".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0200_msg);
		} else if("RCV-0201".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0201_msg);
		} else if("RCV-0202".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0202_msg);
		} else if("RCV-0203".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0203_msg);
		} else if("RCV-0204".equals(errorCode)) {
			errorDescription = context.getString(R.string.rcv_0204_msg);
		} else if("RCV-0210".equals(errorCode)) {
		    errorDescription = context.getString(R.string.rcv_0210_msg);
		} 
		return errorDescription;
	}
	
	/**
	 * Retry to make a request, if it fails
	 * 
	 * @param context
	 * @param body xml data 
	 * @param uri PCW server address to use
	 */
	protected static void retryBackoff(Context context, String body, String uri) {
		Log.d(TAG, "[retryBackoff]");
		Log.v(TAG, "retryBackoff - body: " + body);
		Log.v(TAG, "retryBackoff - uri: " + uri);
		// All URIs share one stored HTTP backoff, and the value returned is saved for the next
		// failure.
		int backoff = PreferencesUtil.getHttpBackoff(context);
		Log.d(TAG, "retryBackoff - backoffTimeMs: " + backoff);
		backoff = PushUtil.retryBackoff(context, makeIntent(body, uri), backoff);
		PreferencesUtil.setHttpBackoff(context, backoff);	
	}
	
	/**
	 * Make an intent that can be use in AlarmManager
	 * @param body
	 * @param uri
	 * @return intent
	 */
	private static Intent makeIntent(String body, String uri) {
		Intent intent = new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY");
		// The body and URI travel as extras so the retry can resend the same request.
		intent.putExtra(HttpRequestHandler.RETRY_BODY, body);
		intent.putExtra(HttpRequestHandler.RETRY_URI, uri);
		return intent;
	}
}

/*
 * Routes broadcasts for the push client by intent action. Installing or removing com.sec.spp.push
 * clears the stored registration id and calls PCWHandler.ensureRegistration with the application
 * context. Every other action is handled only when PushUtil reports the push type as "SPP". Push
 * messages and registration changes then go to a new SPPHandler, while acknowledgement results and
 * abnormal service stops are only logged.
 */
package com.sec.pcw.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.device.handler.PCWHandler;
import com.sec.pcw.device.handler.SPPHandler;
import com.sec.pcw.device.util.Log;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

public class SPPReceiver extends BroadcastReceiver
{
    private final static String Tag = "PCWCLIENTTRACE_SPPReceiver";

    public SPPReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        Log.i(Tag, "[onReceive] - " + intentAction);

        // Both package branches sit ahead of the push-type check, so registration is reset on
        // install or removal of com.sec.spp.push even when another push type is active.
        if ("android.intent.action.PACKAGE_ADDED".equals(intentAction))
        {
            // For package broadcasts the data URI has the form package:<name>, so its
            // scheme-specific part is the package name.
            String mPkgName = intent.getData().getSchemeSpecificPart();
            Log.v(Tag, "mPkgName:" + mPkgName);

            if ("com.sec.spp.push".equals(mPkgName))
            {
                Log.d(Tag, "installed SPP. Request register");

                // re-request registration when sppd re-installed
                PreferencesUtil.clearRegistraionID(context);
                PCWHandler.ensureRegistration(context.getApplicationContext());
            }
        }
        else if ("android.intent.action.PACKAGE_REMOVED".equals(intentAction))
        {
            String mPkgName = intent.getData().getSchemeSpecificPart();
            Log.v(Tag, "mPkgName:" + mPkgName);

            if ("com.sec.spp.push".equals(mPkgName))
            {
                Log.d(Tag, "uninstalled SPP.");

                PreferencesUtil.clearRegistraionID(context);
                PCWHandler.ensureRegistration(context.getApplicationContext());
            }
        }
        else if (!"SPP".equals(PushUtil.getPushType(context)))
        {
            Log.w(Tag, "-- ignored --");
        }
        // push messages arrive with the SPP app id as the intent action
        else if ("YOUR_SPP_APP_ID".equals(intentAction))
        {
            Log.d(Tag, "received push msg from server");

            SPPHandler sppHandler = new SPPHandler(context);
            // The HTTP backoff state kept in preferences is reset on every arriving push message,
            // before the handler runs.
            PreferencesUtil.clearHttpBackoff(context);

            sppHandler.handlePushMsg(intent);
        }
        else if ("com.sec.spp.NotificationAckResultAction".equals(intentAction))
        {
            Log.d(Tag, "received NotificationAck result");

            String appId = intent.getStringExtra("appId");
            // A missing ackResult extra defaults to false, so it is logged as a failed
            // acknowledgement.
            boolean bSuccess = intent.getBooleanExtra("ackResult", false);
            String notiId = intent.getStringExtra("notificationId");

            if ("YOUR_SPP_APP_ID".equals(appId))
            {
                Log.v(Tag, "appid = " + appId);
                Log.v(Tag, "notiId = " + notiId);
                Log.d(Tag, "bSuccess = " + bSuccess);

                if (!bSuccess)
                {
                    Log.e(Tag, "NotificationAck failed.");
                }
            }
        }
        else if ("com.sec.spp.RegistrationChangedAction".equals(intentAction))
        {
            Log.d(Tag, "received Registration or Deregistration rusult");

            String appId = intent.getStringExtra("appId");

            // Only changes for this client's app id reach SPPHandler.handleRegistration; those for
            // other app ids are dropped after the first log line.
            if ("YOUR_SPP_APP_ID".equals(appId))
            {
                // SPPHandler 의 handleRegistration(intent) 이용하여 처리
                SPPHandler sppHandler = new SPPHandler(context);
                sppHandler.handleRegistration(intent);
            }
        }
        else if ("com.sec.spp.ServiceAbnormallyStoppedAction".equals(intentAction))
        {
            Log.e(Tag, "SPP Push Service is stopped abnormally!!");
        }
    }
}

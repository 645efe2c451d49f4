/*
 * Tests how push messages that arrive as C2DM, GCM or SPP broadcasts are parsed, passed to the DM
 * or DS client as broadcasts, and reported to the MG server stub. A message has the form
 * id|type|..., and each one, valid or not, produces a delivery report whose error code and
 * description are checked against string resources. The last two tests follow a report that the
 * server refuses or cannot be reached for: it is kept in the database, resent by an alarm with a
 * growing backoff, and deleted once the server takes it.
 */
package com.sec.pcw.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sec.pcw.device.db.DBAdapter;
import com.sec.pcw.device.util.PreferencesUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import stubs.MgServer;

public class MessageTest extends AppTestBase {

    /**
     * Thirty characters long; the malformed case with the id "short" gets RCV-0202 where this id
     * passes.
     */
    private static final String ID = "123456789012345678901234567890";
    private static final String DM = "android.intent.action.IP_PUSH_DM_NOTI_RECEIVED";
    private static final String DS = "android.intent.action.IP_PUSH_DS_NOTI_RECEIVED";
    private static final String RETRY = "com.sec.pcw.device.HTTP_REQUEST_RETRY";

    /**
     * A C2DM RECEIVE broadcast whose message extra holds the raw payload, for example ID|DM|hello
     * dm.
     */
    private Intent c2dm(String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
    }

    private Map<String, String> lastReport() {
        return MgServer.reports.get(MgServer.reports.size() - 1);
    }

    @Test
    public void dmMessageReachesTheDmClientAndIsReported() throws Exception {
        secondaryUser(); // GCMReceiver, which takes the same messages, acts for the owner only
        broadcast(c2dm(ID + "|DM|hello dm"));
        // The text after the type field reaches the DM client as UTF-8 bytes in the pdus extra.
        assertArrayEquals("hello dm".getBytes(StandardCharsets.UTF_8), sent(DM).getByteArrayExtra("pdus"));
        assertEquals(1, MgServer.reports.size());
        Map<String, String> report = lastReport();
        assertEquals(ID, report.get("messageId"));
        assertEquals("RCV-0000", report.get("errorCode"));
        assertEquals(app.getString(R.string.rcv_0000_msg), report.get("errorDescription"));
        assertEquals("C2DM", report.get("pushType"));

        String id = "\uD55C".repeat(30); // non-Latin letters reach the server unchanged
        broadcast(c2dm(id + "|DM|hello dm"));
        assertEquals(id, lastReport().get("messageId"));
    }

    @Test
    public void dsMessagesCarryBytesOrAnInt() throws Exception {
        secondaryUser();
        // A DS message has a fourth field that picks the extra's type: PAY sends the payload as
        // bytes, and P01 gives 7 as an int.
        broadcast(c2dm(ID + "|DS|x|PAY|pay load"));
        assertArrayEquals("pay load".getBytes(StandardCharsets.UTF_8),
                sent(DS).getByteArrayExtra("push_message"));
        broadcast(c2dm(ID + "|DS|x|P01|7"));
        assertEquals(7, sent(DS).getIntExtra("push_message", 0));
    }

    @Test
    public void malformedMessagesAreReportedWithTheirCode() throws Exception {
        secondaryUser();
        // Each case pairs a malformed payload with its expected code: a short id, an unknown type,
        // an unknown DS code, an extra field, and an empty type.
        String[][] cases = {
            {"short|DM|text", "RCV-0202"},
            {ID + "|XX|text", "RCV-0201"},
            {ID + "|DS|x|ZZZ|7", "RCV-0201"},
            {ID + "|DM|a|b", "RCV-0203"},
            {ID + "||text", "RCV-0200"},
        };
        for (String[] c : cases) {
            broadcast(c2dm(c[0]));
            assertEquals(c[0], c[1], lastReport().get("errorCode"));
            // RCV-0202 becomes the resource name rcv_0202_msg, so the description must equal that
            // string resource.
            assertEquals(c[0], app.getString(app.getResources().getIdentifier(
                    c[1].replace("RCV-", "rcv_") + "_msg", "string", app.getPackageName())),
                    lastReport().get("errorDescription"));
        }
        assertNull(sent(DM));
        assertNull(sent(DS));
    }

    @Test
    public void sppMessageIsReportedAsSpp() throws Exception {
        china();
        // The SPP broadcast uses the app id as its action, and its payload travels in msg rather
        // than message.
        broadcast(new Intent("YOUR_SPP_APP_ID").putExtra("appId", "YOUR_SPP_APP_ID")
                .putExtra("msg", ID + "|DM|via spp"));
        assertNotNull(sent(DM));
        assertEquals("SPP", lastReport().get("pushType"));
    }

    @Test
    public void gcmMessageIsCountedAndReportedAsGcm() throws Exception {
        china(); // C2DMReceiver ignores C2DM messages while the push type is SPP
        broadcast(c2dm(ID + "|DM|via gcm"));
        assertEquals(1, MgServer.reports.size());
        assertEquals("GCM", lastReport().get("pushType"));
        assertEquals(1, prefs().getInt("push_count", 0));
    }

    @Test
    public void sppAckResultAndServiceStopAreLogged() throws Exception {
        china();
        broadcast(new Intent("com.sec.spp.NotificationAckResultAction")
                .putExtra("appId", "YOUR_SPP_APP_ID").putExtra("ackResult", false));
        broadcast(new Intent("com.sec.spp.ServiceAbnormallyStoppedAction"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PCWCLIENTTRACE_SPPReceiver");
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("NotificationAck failed.")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.startsWith("SPP Push Service is stopped")));
    }

    @Test
    public void refusedReportIsStoredAndResentUntilTaken() throws Exception {
        secondaryUser();
        DBAdapter db = new DBAdapter(app);
        // no message id: the server refuses the report (400, SVC-1000)
        broadcast(c2dm("no separator"));
        assertEquals(1, db.selectReport().size());
        assertTrue(db.selectReport().get(0).contains("<errorCode>RCV-0204</errorCode>"));
        // The refused report is stored and a retry alarm is set; the first failure leaves a 2000
        // ms backoff.
        ScheduledAlarm alarm = alarm(RETRY);
        assertNotNull(alarm);
        assertEquals(2000, PreferencesUtil.getDeliveryBackoff(app));

        // the resend fails again: rescheduled with a doubled backoff
        shadowOf(app).clearBroadcastIntents();
        // Firing the alarm's PendingIntent delivers the retry broadcast it holds, which resends
        // the stored report.
        alarm.operation.send();
        settle();
        assertNotNull(alarm(RETRY));
        // Starting from the 2000 ms set by the first failure, the second failure leaves at least
        // 4000 ms.
        assertTrue(PreferencesUtil.getDeliveryBackoff(app) >= 4000);

        // a report the server could not be reached for is taken on the resend, and deleted
        for (String body : db.selectReport()) {
            db.deleteReport(body);
        }
        // With the server stopped, the report of a valid message cannot be sent, so it is stored;
        // restarting the server in finally keeps the rest of the test working.
        MgServer.stop();
        try {
            broadcast(c2dm(ID + "|DM|later"));
        } finally {
            MgServer.start();
        }
        assertEquals(1, db.selectReport().size());
        alarm(RETRY).operation.send();
        settle();
        // The row is gone, and the server's last report carries the valid message's id.
        assertEquals(0, db.selectReport().size());
        assertEquals(ID, lastReport().get("messageId"));
        assertEquals(2000, PreferencesUtil.getDeliveryBackoff(app)); // taken: not rescheduled
    }

    @Test
    public void resendsAreDroppedWhileOffline() throws Exception {
        DBAdapter db = new DBAdapter(app);
        db.insertReport("<DeliveryReportVO><messageId>" + ID + "</messageId><deviceId>IMEI:1</deviceId>"
                + "<pushType>C2DM</pushType><errorCode>RCV-0000</errorCode></DeliveryReportVO>");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and the Wi-Fi and mobile info makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        broadcast(new Intent(RETRY).putExtra("uri", "https://mg.gateway.example/v1/smg/messaging/push/deliveryreport"));
        // While offline the retry sends nothing and keeps the stored report for a later attempt.
        assertEquals(0, MgServer.reports.size());
        assertEquals(1, db.selectReport().size());
    }
}

/*
 * Tests how registration results from C2DM, GCM and SPP, account events, package changes and retry
 * alarms lead the app to save a registration id, send the Samsung account to the DS client, and
 * register the device with the MG server stub. Temporary errors set a retry alarm with a 2000 ms
 * backoff, and permanent ones set none. A refused MG request is kept in an HTTP retry alarm that
 * resends its body, but only to the app's own URLs.
 */
package com.sec.pcw.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.MgServer;

public class RegistrationTest extends AppTestBase {

    private static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String DS_USERID_RECEIVED = "android.intent.action.SETTING_DS_USERID_RECEIVED";
    private static final String SPP_REQUEST = "com.sec.spp.action.SPP_REQUEST";

    /**
     * A C2DM REGISTRATION result that carries registration_id, error or unregistered, one of them
     * per call in these tests.
     */
    private Intent c2dmResult(String extra, String value) {
        return new Intent(C2DM_REGISTRATION).putExtra(extra, value);
    }

    /**
     * An SPP RegistrationChangedAction result; as these tests use it, status 0 brings a new id, 1
     * a failure with an Error code from PushErrorCode, and 2 the loss of the id.
     */
    private Intent sppResult(int status, int error, String regId) {
        return new Intent("com.sec.spp.RegistrationChangedAction").putExtra("appId", "YOUR_SPP_APP_ID")
                .putExtra("com.sec.spp.Status", status).putExtra("Error", error)
                .putExtra("RegistrationID", regId);
    }

    /**
     * A finished registration shows in four places: the saved id, the DS user-id broadcast with
     * the Samsung account, the server's device map, and the MG-registered flag.
     */
    private void assertRegistered(String regId) {
        assertEquals(regId, PreferencesUtil.getRegistraionID(app));
        assertEquals("user@example.com", sent(DS_USERID_RECEIVED).getStringExtra("samsung_account"));
        assertTrue(MgServer.devices.containsValue(regId));
        assertTrue(PreferencesUtil.isMGRegistered(app));
    }

    @Test
    public void c2dmRegistrationIdRegistersWithMg() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        broadcast(c2dmResult("registration_id", "c2dm-id-1"));
        assertRegistered("c2dm-id-1");
        // The saved push type records which path registered the device: C2DM here and SPP in the
        // CN test.
        assertEquals("C2DM", PreferencesUtil.getSavedPushType(app));
    }

    @Test
    public void gcmRegistrationIdRegistersWithMg() throws Exception {
        china(); // C2DMReceiver ignores C2DM results while the push type is SPP
        addAccount("com.osp.app.signin", "user@example.com");
        broadcast(c2dmResult("registration_id", "gcm-id-1"));
        assertRegistered("gcm-id-1");
    }

    @Test
    public void sppRegistrationRegistersWithMgOnTheCnHost() throws Exception {
        ShadowSystemProperties.override("ro.csc.sales_code", "CHN");
        // The CHN sales code alone is not enough, because SPP is chosen only once an SPP client
        // answers, which china() provides.
        assertEquals("C2DM", PushUtil.getPushType(app)); // no SPP client answers yet
        china();
        addAccount("com.osp.app.signin", "user@example.com");
        assertEquals("SPP", PushUtil.getPushType(app));
        // With SPP as the push type, the register URL points at the CN gateway host.
        assertTrue(PushUtil.getRegisterURL(app).startsWith("https://mg.gateway-cn.example/"));
        broadcast(sppResult(0, -1, "spp-id-1"));
        assertRegistered("spp-id-1");
        assertEquals("SPP", PreferencesUtil.getSavedPushType(app));
    }

    @Test
    public void c2dmErrorsRetryOnlyWhenTemporary() throws Exception {
        secondaryUser(); // GCMReceiver, which takes the same results, acts for the owner only
        // ACCOUNT_MISSING sets no alarm, while SERVICE_NOT_AVAILABLE schedules a retry and leaves
        // a 2000 ms backoff.
        broadcast(c2dmResult("error", "ACCOUNT_MISSING"));
        assertNull(alarm("com.sec.pcw.device.C2DM_REGISTRATION_RETRY"));

        broadcast(c2dmResult("error", "SERVICE_NOT_AVAILABLE"));
        assertNotNull(alarm("com.sec.pcw.device.C2DM_REGISTRATION_RETRY"));
        assertEquals(2000, PreferencesUtil.getC2DMBackoff(app));
    }

    @Test
    public void gcmErrorRetriesWithTheRegistrationBackoff() throws Exception {
        china();
        broadcast(c2dmResult("error", "SERVICE_NOT_AVAILABLE"));
        assertNotNull(alarm("com.sec.pcw.device.GCM_REGISTRATION_RETRY"));
        assertEquals(2000, PreferencesUtil.getC2DMBackoff(app));

        // An unregistered result sets the backoff back to 1000 ms.
        broadcast(c2dmResult("unregistered", "true"));
        assertEquals(1000, PreferencesUtil.getC2DMBackoff(app));
    }

    @Test
    public void sppErrorsRetryOnlyWhenRetryable() throws Exception {
        china();
        // Error 4, INVALID_APP_ID, sets no retry, while 1, NETWORK_NOT_AVAILABLE, does; these
        // numbers are PushErrorCode's values.
        broadcast(sppResult(1, 4 /* INVALID_APP_ID */, null));
        assertNull(alarm("com.sec.pcw.device.SPP_REGISTRATION_RETRY"));

        broadcast(sppResult(1, 1 /* NETWORK_NOT_AVAILABLE */, null));
        assertNotNull(alarm("com.sec.pcw.device.SPP_REGISTRATION_RETRY"));
        assertEquals(2000, PreferencesUtil.getSPPBackoff(app));

        PreferencesUtil.setRegistraionID(app, "spp-id-1");
        // Status 2 sets the saved id to the empty string.
        broadcast(sppResult(2, -1, null));
        assertEquals("", PreferencesUtil.getRegistraionID(app));
    }

    @Test
    public void registrationCompletedRequestsAnIdOrRegisters() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        addAccount("com.google", "user@gmail.com");
        Intent completed = new Intent("android.intent.action.REGISTRATION_COMPLETED")
                .putExtra("login_id", "user@example.com");
        // With no saved registration id the app asks C2DM for one and saves the login account;
        // once an id is saved, the same broadcast registers with MG directly.
        broadcast(completed);
        assertNotNull(startedService(C2DM_REGISTER));
        assertEquals("user@example.com", PreferencesUtil.getSavedSamsungAccount(app));

        PreferencesUtil.setRegistraionID(app, "c2dm-id-2");
        broadcast(completed);
        assertRegistered("c2dm-id-2");
    }

    @Test
    public void registrationCanceledSignsOutAndDeregisters() throws Exception {
        broadcast(new Intent("android.intent.action.REGISTRATION_CANCELED")
                .putExtra("login_id", "user@example.com"));
        assertEquals("user@example.com",
                sent("android.intent.action.SETTING_DS_USERID_SIGNOUT").getStringExtra("samsung_account"));
        assertNotNull(startedService("com.google.android.c2dm.intent.UNREGISTER"));
        // reqType 2 is an SPP deregistration request, as the broadcast fallback in SppApiTest
        // shows.
        assertEquals(2, sent(SPP_REQUEST).getIntExtra("reqType", 0));
    }

    @Test
    public void firstGoogleAccountRegistersAndLastRemovedClears() throws Exception {
        addAccount("com.google", "user@gmail.com");
        broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        assertEquals("user@gmail.com", PreferencesUtil.getSavedGoogleAccount(app));
        Intent register = startedService(C2DM_REGISTER);
        // The REGISTER request carries an immutable PendingIntent in its app extra.
        assertTrue(((PendingIntent) register.getParcelableExtra("app")).isImmutable());
        assertNotNull(sent("android.intent.action.GOOGLEACCOUNT_REGISTED"));

        // After every account is removed, the next accounts-changed broadcast clears the saved
        // Google account and announces the removal.
        org.robolectric.Shadows.shadowOf(android.accounts.AccountManager.get(app)).removeAllAccounts();
        broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        assertEquals("", PreferencesUtil.getSavedGoogleAccount(app));
        assertNotNull(sent("android.intent.action.GOOGLEACCOUNT_REMOVED"));
    }

    @Test
    public void sppPackageChangesDropTheIdAndRegisterAgain() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        addAccount("com.google", "user@gmail.com");
        for (String action : new String[] {"android.intent.action.PACKAGE_ADDED",
                "android.intent.action.PACKAGE_REMOVED"}) {
            PreferencesUtil.setRegistraionID(app, "old-id");
            // Each broadcast names the package com.sec.spp.push; both installing and removing it
            // drop the old id and request a new one.
            broadcast(new Intent(action, Uri.parse("package:com.sec.spp.push")));
            assertEquals(action, "", PreferencesUtil.getRegistraionID(app));
            assertNotNull(action, startedService(C2DM_REGISTER));
        }
    }

    @Test
    public void retryAlarmsRequestRegistrationAgain() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        addAccount("com.google", "user@gmail.com");
        for (String action : new String[] {"C2DM_REGISTRATION_RETRY", "GCM_REGISTRATION_RETRY",
                "NETWORK_ERROR_RETRY"}) {
            // Each of the three alarms asks C2DM again, while the SPP alarm sends SPP_REQUEST with
            // reqType 1, a registration.
            broadcast(new Intent("com.sec.pcw.device." + action));
            assertNotNull(action, startedService(C2DM_REGISTER));
        }
        broadcast(new Intent("com.sec.pcw.device.SPP_REGISTRATION_RETRY"));
        assertEquals(1, sent(SPP_REQUEST).getIntExtra("reqType", 0));
    }

    @Test
    public void refusedRegistrationSetsAnHttpRetryThatResends() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        // An empty registration id leaves the device unregistered with MG and sets an HTTP retry
        // alarm.
        broadcast(c2dmResult("registration_id", ""));
        assertFalse(PreferencesUtil.isMGRegistered(app));
        assertNotNull(alarm("com.sec.pcw.device.HTTP_REQUEST_RETRY"));

        String body = "<RegisterVO><registrationId>c2dm-id-3</registrationId><deviceId>IMEI:1</deviceId>"
                + "<deviceType>1</deviceType><pushType>C2DM</pushType><clientType>DM</clientType></RegisterVO>";
        // The retry broadcast carries its own body and URL; posting this RegisterVO maps IMEI:1 to
        // c2dm-id-3 on the server.
        broadcast(new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY").putExtra("body", body)
                .putExtra("uri", PushUtil.getRegisterURL(app)));
        assertEquals("c2dm-id-3", MgServer.devices.get("IMEI:1"));
        assertTrue(PreferencesUtil.isMGRegistered(app));

        // an address that is none of the app's own is not requested
        MgServer.requests.clear();
        broadcast(new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY").putExtra("body", body)
                .putExtra("uri", PushUtil.getRegisterURL(app).replace("register", "other")));
        assertTrue(MgServer.requests.isEmpty());

        // an answer that is not XML is retried
        broadcast(new Intent("com.sec.pcw.device.HTTP_REQUEST_RETRY").putExtra("body", "not xml")
                .putExtra("uri", PushUtil.getRegisterURL(app)));
        // The new alarm holds the same body, so the next retry resends it unchanged.
        assertEquals("not xml", shadowOf(alarm("com.sec.pcw.device.HTTP_REQUEST_RETRY").operation)
                .getSavedIntent().getStringExtra("body"));
    }
}

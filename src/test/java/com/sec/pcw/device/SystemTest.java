/*
 * Drives the app through the system broadcasts it listens for and checks what each leaves behind:
 * preference values, sync requests, TOKEN_RETRY alarms and the URL provider's rows. Syncs are
 * counted as started services with the C2DM REGISTER action, so each test counts only the requests
 * raised since its last count. The state each test sets up before a broadcast is the state that
 * broadcast is expected to clear or keep.
 */
package com.sec.pcw.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sec.pcw.device.receiver.SYSTEMReceiver;
import com.sec.pcw.device.util.PreferencesUtil;
import com.sec.pcw.device.util.PushUtil;
import com.sec.pcw.device.util.SecurePreferencesJNI;

import java.time.Duration;

import org.junit.Test;

import stubs.IdentityProvider;

public class SystemTest extends AppTestBase {

    private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String TOKEN_RETRY = "com.sec.pcw.device.TOKEN_RETRY";

    /**
     * Puts one account of each of the two types on the device; each test that expects a sync
     * request calls this first.
     */
    private void signedIn() {
        addAccount("com.osp.app.signin", "user@example.com");
        addAccount("com.google", "user@gmail.com");
    }

    /**
     * The loop ends only once startedService gives null, so each call takes away the requests it
     * counts, and a later call sees only newer ones.
     */
    private int registerRequests() {
        int count = 0;
        while (startedService(C2DM_REGISTER) != null) {
            count++;
        }
        return count;
    }

    /**
     * Package broadcasts carry a package: URI naming the package, here the SPP client's.
     */
    private Intent spp(String action) {
        return new Intent(action, Uri.parse("package:com.sec.spp.push"));
    }

    @Test
    public void bootClearsTheLoginStateAndSyncsForTheOwnerOnly() throws Exception {
        signedIn();
        PreferencesUtil.setSamsungAccount(app, "saved@example.com");
        PreferencesUtil.setTokenBackoff(app, 8000);
        PreferencesUtil.setDeliveryBackoff(app, 8000);
        // As a secondary user, boot must leave the saved account and backoffs untouched, as the
        // two asserts below check.
        secondaryUser();
        broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("saved@example.com", PreferencesUtil.getSavedSamsungAccount(app));
        assertEquals(8000, PreferencesUtil.getTokenBackoff(app));

        shadowOf((android.os.UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(true);
        // Discards any requests left from the first boot, so the count after the second boot
        // covers only that boot.
        registerRequests();
        broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("", PreferencesUtil.getSavedSamsungAccount(app));
        // Both backoffs drop from 8000 to 1000.
        assertEquals(1000, PreferencesUtil.getTokenBackoff(app));
        assertEquals(1000, PreferencesUtil.getDeliveryBackoff(app));
        assertEquals(2, registerRequests()); // one sync by PCWReceiver, one by SYSTEMReceiver
    }

    @Test
    public void sppRemovalClearsItsStateUnlessUpdating() throws Exception {
        china();
        PreferencesUtil.markMGRegistered(app);
        PreferencesUtil.setPushType(app, "SPP");
        // EXTRA_REPLACING marks an update of the SPP client, so its registration state and push
        // type must survive.
        broadcast(spp(Intent.ACTION_PACKAGE_REMOVED).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(PreferencesUtil.isMGRegistered(app));
        assertTrue(prefs().contains("pushType"));

        // A non-empty id makes the reset to "" on full removal visible.
        PreferencesUtil.setRegistraionID(app, "spp-id");
        broadcast(spp(Intent.ACTION_PACKAGE_REMOVED));
        assertFalse(PreferencesUtil.isMGRegistered(app));
        assertFalse(prefs().contains("pushType"));
        assertEquals("", PreferencesUtil.getRegistraionID(app));
    }

    @Test
    public void sppUpdateKeepsTheId() throws Exception {
        PreferencesUtil.setRegistraionID(app, "spp-id");
        // Calls the receiver directly, so only SYSTEMReceiver's handling of the update is checked.
        new SYSTEMReceiver().onReceive(app, spp(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals("spp-id", PreferencesUtil.getRegistraionID(app));
    }

    @Test
    public void ownPackageReplacedClearsPushStateAndSyncs() throws Exception {
        signedIn();
        PreferencesUtil.markMGRegistered(app);
        PreferencesUtil.setRegistraionID(app, "old-id");
        // A replaced broadcast for another package must change nothing.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(PreferencesUtil.isMGRegistered(app));

        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.sec.pcw.device")));
        assertFalse(PreferencesUtil.isMGRegistered(app));
        assertEquals("", PreferencesUtil.getRegistraionID(app));
        assertEquals(1, registerRequests());
    }

    @Test
    public void connectivityLostClearsAndChangesBackGiveOneSync() throws Exception {
        signedIn();
        PreferencesUtil.setSamsungAccount(app, "saved@example.com");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals("", PreferencesUtil.getSavedSamsungAccount(app));

        // Changes at 0, 2 and 4 s with no request by 6 s, then one by 9 s: the asserts fit a
        // single sync that waits more than 2 s and at most 5 s after the last change.
        for (int i = 0; i < 3; i++) {
            broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        settle();
        assertEquals(0, registerRequests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(1, registerRequests());
    }

    @Test
    public void lockOnSavesTheAuthInfoOrRetries() throws Exception {
        // Turning the lock off schedules no retry.
        broadcast(new Intent("android.settings.reactivationlock_off"));
        assertNull(alarm(TOKEN_RETRY));

        // With no account server to read, lock on schedules TOKEN_RETRY and the stored token
        // backoff then reads 2000.
        broadcast(new Intent("android.settings.remotecontrol_on"));
        assertNotNull(alarm(TOKEN_RETRY));
        assertEquals(2000, PreferencesUtil.getTokenBackoff(app));

        // Once the identity provider answers a server URL, the MG domain comes from it, as the
        // next assert shows.
        IdentityProvider.install("cn.accountserver.example");
        addAccount("com.osp.app.signin", "user@example.com");
        assertEquals("mg.gateway-cn.example", PushUtil.getMGDomain(app));
        // With the server readable, lock on keeps the server URL in secure storage and leaves the
        // backoff at 2000.
        broadcast(new Intent("android.settings.reactivationlock_on"));
        assertEquals("cn.accountserver.example", SecurePreferencesJNI.getInstance().fetchString());
        assertEquals(2000, PreferencesUtil.getTokenBackoff(app));
    }

    @Test
    public void tokenRetryCancelsItsAlarmAndSyncs() throws Exception {
        signedIn();
        // Sets the alarm first so the test can see the retry broadcast cancel it.
        PushUtil.retryBackoff(app, new Intent(TOKEN_RETRY), 1000);
        broadcast(new Intent(TOKEN_RETRY));
        assertNull(alarm(TOKEN_RETRY));
        assertEquals(1, registerRequests());
    }

    @Test
    public void urlProviderStoresRows() {
        // Two rows are inserted, one is updated to c and the other deleted, so exactly one row,
        // holding c, must remain.
        Uri uri = Uri.parse("content://com.sec.pcw.device/value");
        for (String url : new String[] {"https://a.example", "https://b.example"}) {
            ContentValues values = new ContentValues();
            values.put("url", url);
            assertNotNull(app.getContentResolver().insert(uri, values));
        }
        ContentValues changed = new ContentValues();
        changed.put("url", "https://c.example");
        assertEquals(1, app.getContentResolver().update(uri, changed, "url = ?", new String[] {"https://a.example"}));
        assertEquals(1, app.getContentResolver().delete(uri, "url = ?", new String[] {"https://b.example"}));
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("https://c.example", cursor.getString(cursor.getColumnIndex("url")));
            assertFalse(cursor.moveToNext());
        }
        // A path the provider does not serve gives a null cursor.
        assertNull(app.getContentResolver().query(Uri.parse("content://com.sec.pcw.device/other"), null, null, null, null));
    }
}

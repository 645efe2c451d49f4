/*
 * The start command's host: starts the app in Robolectric with its manifest, resources and the
 * stand-ins (MG server, SPP client, account app, secure storage), puts the accounts given on the
 * command line on the device, delivers one broadcast (or makes one URLProvider call), runs what
 * it started, delayed work included, and prints what the app logged, sent and scheduled, and what
 * the MG server holds. Run by README's start command (mvn test -Dtest=AppHost ...); not part of
 * the test suite.
 *   app.accounts  type:name,type:name     app.action  the broadcast's action
 *   app.data      its data URI            app.extras  key=value,key:int=1,key:bool=true
 *   app.salesCode ro.csc.sales_code       app.accountServer  the account app's server URL
 *   app.alarms    true: fire each alarm set once, in the order they fall due, and run again
 *   app.call      insert|update|delete|query on app.data, values from app.extras, app.where
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sec.pcw.device.contentprovider.URLProvider;
import com.sec.pcw.device.util.SecurePreferencesJNI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(URLProvider.class); // Android creates it as the process starts
        ShadowLog.setTimeSupplier(() -> SystemClock.elapsedRealtime() + " ms");
        PackageBroadcasts.register(app);
        MgServer.start();
        SppService.bind(app);
        for (String account : list("app.accounts")) {
            String[] parts = account.split(":", 2);
            shadowOf(AccountManager.get(app)).addAccount(new Account(parts[1], parts[0]));
        }
        if (System.getProperty("app.salesCode") != null) {
            ShadowSystemProperties.override("ro.csc.sales_code", System.getProperty("app.salesCode"));
        }
        if (System.getProperty("app.accountServer") != null) {
            IdentityProvider.install(System.getProperty("app.accountServer"));
        }
        Bundle extras = new Bundle();
        for (String extra : list("app.extras")) {
            String[] parts = extra.split("=", 2);
            if (parts[0].endsWith(":int")) {
                extras.putInt(parts[0].substring(0, parts[0].length() - 4), Integer.parseInt(parts[1]));
            } else if (parts[0].endsWith(":bool")) {
                extras.putBoolean(parts[0].substring(0, parts[0].length() - 5), Boolean.parseBoolean(parts[1]));
            } else {
                extras.putString(parts[0], parts[1]);
            }
        }
        Set<Thread> baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
        if (System.getProperty("app.call") != null) {
            call(app.getContentResolver(), Uri.parse(System.getProperty("app.data")), extras);
        } else {
            Intent intent = new Intent(System.getProperty("app.action")).putExtras(extras);
            if (System.getProperty("app.data") != null) {
                intent.setData(Uri.parse(System.getProperty("app.data")));
            }
            app.sendBroadcast(intent);
        }
        settleDelayed(baseline);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (Boolean.getBoolean("app.alarms")) {
            List<ScheduledAlarm> due = new ArrayList<>(shadowOf(am).getScheduledAlarms());
            due.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
            for (ScheduledAlarm alarm : due) {
                if (shadowOf(am).getScheduledAlarms().contains(alarm)) { // a run may have replaced it
                    long wait = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(wait, 0)));
                    System.out.println("FIRED     " + shadowOf(alarm.operation).getSavedIntent().getAction()
                            + " at " + SystemClock.elapsedRealtime() + " ms");
                    shadowOf(am).fireAlarm(alarm);
                    settleDelayed(baseline);
                }
            }
        }
        MgServer.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("PCWCLIENTTRACE_")) {
                System.out.println("LOG       " + item.timeString + " " + item.tag + ": " + item.msg);
            }
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("BROADCAST " + sent.toUri(0));
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("SERVICE   " + service.toUri(0));
        }
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            System.out.println("ALARM     " + shadowOf(alarm.operation).getSavedIntent().getAction()
                    + " at " + alarm.getTriggerAtMs() + " ms (elapsed realtime)");
        }
        String secure = SecurePreferencesJNI.getInstance().fetchString(); // logged after the log is printed
        if (secure != null) {
            System.out.println("SECURE    " + secure);
        }
        MgServer.requests.forEach(request -> System.out.println("MG REQUEST " + request));
        MgServer.devices.forEach((device, regId) -> System.out.println("MG DEVICE " + device + " " + regId));
        MgServer.reports.forEach(report -> System.out.println("MG REPORT " + report));
    }

    /** One URLProvider call on uri, as another app makes it; prints its answer and the rows. */
    private static void call(ContentResolver resolver, Uri uri, Bundle extras) {
        ContentValues values = new ContentValues();
        for (String key : extras.keySet()) {
            values.put(key, String.valueOf(extras.get(key)));
        }
        String where = System.getProperty("app.where");
        switch (System.getProperty("app.call")) {
            case "insert": System.out.println("INSERTED  " + resolver.insert(uri, values)); break;
            case "update": System.out.println("UPDATED   " + resolver.update(uri, values, where, null)); break;
            case "delete": System.out.println("DELETED   " + resolver.delete(uri, where, null)); break;
            default:
                try (Cursor found = resolver.query(uri, null, where, null, null)) {
                    System.out.println("QUERIED   " + DatabaseUtils.dumpCursorToString(found));
                }
        }
        try (Cursor rows = resolver.query(uri, null, null, null, null)) {
            System.out.println("ROWS      " + DatabaseUtils.dumpCursorToString(rows));
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** settle, then runs the main looper's delayed tasks in turn, advancing the clock to each. */
    private static void settleDelayed(Set<Thread> baseline) throws InterruptedException {
        settle(baseline);
        while (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
            settle(baseline);
        }
    }

    /**
     * Runs what the main looper holds and waits for the threads the app started since baseline
     * (the app's own threads have the default names; the host's are named), until neither is left.
     */
    public static void settle(Set<Thread> baseline) throws InterruptedException {
        List<Thread> started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = new ArrayList<>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isAlive() && !baseline.contains(thread) && thread.getName().startsWith("Thread-")) {
                    started.add(thread);
                }
            }
            for (Thread thread : started) {
                thread.join(10000);
                baseline.add(thread);
            }
        } while (!started.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}

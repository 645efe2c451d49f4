/*
 * The start command's host: starts the app in Robolectric with its manifest, resources and the
 * stand-ins (MG server, SPP service, secure storage), puts the accounts given on the command line
 * on the device, delivers one broadcast and prints what the app logged, sent and scheduled.
 * Run by README's start command (mvn test -Dtest=AppHost ...); not part of the test suite.
 *   app.accounts  type:name,type:name     app.action  the broadcast's action
 *   app.data      its data URI            app.extras  key=value,key=value (string extras)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageBroadcasts.register(app);
        MgServer.start();
        SppService.bind(app);
        for (String account : list("app.accounts")) {
            String[] parts = account.split(":", 2);
            shadowOf(AccountManager.get(app)).addAccount(new Account(parts[1], parts[0]));
        }
        Intent intent = new Intent(System.getProperty("app.action"));
        if (System.getProperty("app.data") != null) {
            intent.setData(Uri.parse(System.getProperty("app.data")));
        }
        for (String extra : list("app.extras")) {
            String[] parts = extra.split("=", 2);
            intent.putExtra(parts[0], parts[1]);
        }
        Set<Thread> baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
        app.sendBroadcast(intent);
        settle(baseline);
        MgServer.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("PCWCLIENTTRACE_")) {
                System.out.println("LOG       " + item.tag + ": " + item.msg);
            }
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("BROADCAST " + sent.toUri(0));
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("SERVICE   " + service.toUri(0));
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            System.out.println("ALARM     " + shadowOf(alarm.operation).getSavedIntent().getAction()
                    + " at " + alarm.getTriggerAtMs() + " ms (elapsed realtime)");
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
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

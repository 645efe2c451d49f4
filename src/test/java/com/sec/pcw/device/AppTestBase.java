package com.sec.pcw.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserManager;

import com.sec.pcw.device.contentprovider.URLProvider;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.AppHost;
import stubs.MgServer;
import stubs.PackageBroadcasts;
import stubs.SppService;

/** Starts the app as Android does: broadcasts go through the manifest to its receivers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private Set<Thread> baseline;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(URLProvider.class); // Android creates it as the process starts
        PackageBroadcasts.register(app);
        MgServer.start();
        MgServer.clear();
        baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    protected void addAccount(String type, String name) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
    }

    /** Region "cn" by sales code, with an SPP client that answers SPP_REQUEST: push type SPP. */
    protected void china() {
        ShadowSystemProperties.override("ro.csc.sales_code", "CHN");
        SppService.bind(app);
    }

    /** The app runs as a user other than the device's owner. */
    protected void secondaryUser() {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("com.sec.pcw.device", Context.MODE_PRIVATE);
    }

    /** Sends the broadcast and waits until the work it started has ended. */
    protected void broadcast(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        settle();
    }

    protected void settle() throws InterruptedException {
        AppHost.settle(baseline);
    }

    /** The first started service intent with this action, or null. */
    protected Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The last broadcast sent with this action, or null. */
    protected Intent sent(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The alarm set for this action, or null. */
    protected ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}

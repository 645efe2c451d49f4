/*
 * Stand-in for the SPP push client's service (com.sec.spp.push). It keeps the app ids registered
 * with it and a registration id for each, records the acks it gets, and answers a registration or
 * deregistration with the com.sec.spp.RegistrationChangedAction broadcast, as the SPP client does.
 * bind() hands it to Robolectric's bindService hook for PUSH_CLIENT_SERVICE_ACTION and puts the
 * SPP client on the device: a receiver of com.sec.spp.action.SPP_REQUEST, listed by the package
 * manager, that answers reqType 1 / 2 with the same registration / deregistration.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sec.spp.push.IPushClientService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SppService extends IPushClientService.Stub {

    public final Map<String, String> regIds = new ConcurrentHashMap<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();
    private final Application app;

    private SppService(Application app) {
        this.app = app;
    }

    public static SppService bind(Application app) {
        SppService service = new SppService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION"),
                new ComponentName("com.sec.spp.push", "com.sec.spp.push.PushClientService"), service);
        IntentFilter request = new IntentFilter("com.sec.spp.action.SPP_REQUEST");
        ComponentName client = new ComponentName("com.sec.spp.push", "com.sec.spp.push.PushReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(client);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(client, request);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String appId = intent.getStringExtra("appId");
                int reqType = intent.getIntExtra("reqType", 0);
                if (reqType == 1) {
                    service.registration(appId, intent.getStringExtra("userdata"));
                } else if (reqType == 2) {
                    service.deregistration(appId);
                }
            }
        }, request);
        return service;
    }

    @Override
    public void registration(String appId, String packageName) {
        String regId = regIds.computeIfAbsent(appId, id -> UUID.randomUUID().toString());
        changed(appId, 0, regId);
    }

    @Override
    public void deregistration(String appId) {
        regIds.remove(appId);
        changed(appId, 2, null);
    }

    @Override
    public String getRegId(String appId) {
        return regIds.get(appId);
    }

    @Override
    public boolean isPushAvailable() {
        return true;
    }

    @Override
    public String[] getRegisteredAppIDs() {
        return regIds.keySet().toArray(new String[0]);
    }

    @Override
    public void ackNotification(String notificationId) {
        acks.add(notificationId);
    }

    private void changed(String appId, int status, String regId) {
        app.sendBroadcast(new Intent("com.sec.spp.RegistrationChangedAction").putExtra("appId", appId)
                .putExtra("com.sec.spp.Status", status).putExtra("RegistrationID", regId));
    }
}

/*
 * Tests SppAPI both with a bound stub SPP service and without one: registration, queries for the
 * id and for availability answered through callbacks, notification acks, deregistration, and the
 * broadcast fallback used when no service is bound. Binding and callbacks run on other threads, so
 * each step that needs them is followed by settle().
 */
package com.sec.pcw.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sec.pcw.device.util.SppAPI;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import stubs.SppService;

public class SppApiTest extends AppTestBase {

    private static final String SPP_REQUEST = "com.sec.spp.action.SPP_REQUEST";

    @Test
    public void boundServiceTakesTheCallsAndAnswers() throws Exception {
        SppService service = SppService.bind(app);
        SppAPI api = new SppAPI(app);
        // settle waits for the bind to finish before the first call.
        settle();
        try {
            api.registration("app-1", "data");
            String regId = service.regIds.get("app-1");
            AtomicReference<Object> answer = new AtomicReference<>();

            api.getRegId("app-1", answer::set);
            // The answer arrives on another thread, so it is read only after settle.
            settle();
            assertEquals(regId, answer.get());
            api.isPushAvailable(answer::set);
            settle();
            assertEquals(true, answer.get());
            api.getRegisteredAppIDs(answer::set);
            settle();
            assertArrayEquals(new String[] {"app-1"}, (String[]) answer.get());

            api.ackNotification("app-1", "noti-1");
            api.ackNotification("app-1", "");
            // The empty notification id is not acked; the stub records each ack as notification
            // id;app id.
            assertEquals("noti-1;app-1", String.join(",", service.acks));

            api.deregistration("app-1");
            assertTrue(service.regIds.isEmpty());
            // With the service bound, deregistration goes through the service and sends no
            // SPP_REQUEST broadcast.
            assertNull(sent(SPP_REQUEST));
        } finally {
            api.close(); // the binder is shared by every SppAPI
            settle();
        }
    }

    @Test
    public void closingOneInstanceDoesNotCrashAnotherOnesQuery() throws Exception {
        SppService.bind(app);
        SppAPI closed = new SppAPI(app);
        SppAPI open = new SppAPI(app);
        settle();
        closed.close();
        settle();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catching uncaught exceptions from any thread shows whether the query crashes after
        // another instance has closed the shared binder.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            open.getRegId("app-1", result -> { });
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            open.close();
            settle();
        }
        assertNull(crash.get());
    }

    @Test
    public void withoutServiceRegistrationFallsBackToBroadcasts() throws Exception {
        SppAPI api = new SppAPI(app);
        api.registration("app-1", "data");
        // Without a bound service, registration broadcasts SPP_REQUEST with reqType 1 and the user
        // data, and deregistration broadcasts reqType 2 with the app id.
        assertEquals(1, sent(SPP_REQUEST).getIntExtra("reqType", 0));
        assertEquals("data", sent(SPP_REQUEST).getStringExtra("userdata"));
        api.deregistration("app-1");
        assertEquals(2, sent(SPP_REQUEST).getIntExtra("reqType", 0));
        assertEquals("app-1", sent(SPP_REQUEST).getStringExtra("appId"));
        settle();
    }
}

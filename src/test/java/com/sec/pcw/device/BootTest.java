/*
 * Checks that a boot broadcast, with both a Samsung account and a Google account on the device,
 * makes the app start a C2DM REGISTER service request that carries the expected sender.
 */
package com.sec.pcw.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

public class BootTest extends AppTestBase {

    @Test
    public void bootWithAccountsRequestsC2dmRegistration() throws Exception {
        addAccount("com.osp.app.signin", "user@example.com");
        addAccount("com.google", "user@gmail.com");

        broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));

        Intent register = startedService("com.google.android.c2dm.intent.REGISTER");
        assertNotNull(register);
        assertEquals("c2dm.sender@push.example", register.getStringExtra("sender"));
    }
}

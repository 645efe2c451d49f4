/*
 * Adds one to push_count in the com.sec.pcw.device preferences for each push received; a missing
 * value counts as 0, so the first call stores 1.
 */
package com.sec.pcw.device.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the push messages received, in the app's preferences file.
 */
public class PushMessageTracker {

    private static final String PUSH_COUNT = "push_count";

    public static synchronized void onPushReceived(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sec.pcw.device",
                Context.MODE_PRIVATE);
        prefs.edit().putInt(PUSH_COUNT, prefs.getInt(PUSH_COUNT, 0) + 1).commit();
    }
}

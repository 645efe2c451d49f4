/*
 * Filters log messages and forwards them to android.util.Log. A static initializer reads the
 * on/off switch from FMM_PCW_LOGON and the minimum level from FMM_PCW_LOGLEVEL. If reading fails,
 * it keeps the defaults of on and DEBUG. log() then drops a message when logging is off or its
 * level is below that minimum.
 */
package com.sec.pcw.device.util;

import android.os.SystemProperties;

public class Log
{
    private static final String TAG = "PCWCLIENTTRACE_LOG";

    // Special values for 'level'
    public static final int ASSERT  = 7;
    public static final int DEBUG   = 3;
    public static final int ERROR   = 6;
    public static final int INFO    = 4;
    public static final int VERBOSE = 2;
    public static final int WARN    = 5;
    
    private static boolean DEFAULT_LOGON = true;
    private static int DEFAULT_LOGLEVEL = DEBUG;
    
    /**
     * Both settings are read once when the class loads and are not changed afterwards by any
     * method here.
     */
    static
    {
        try
        {
            DEFAULT_LOGON = SystemProperties.getBoolean("FMM_PCW_LOGON", DEFAULT_LOGON);       
            DEFAULT_LOGLEVEL = SystemProperties.getInt("FMM_PCW_LOGLEVEL", DEFAULT_LOGLEVEL);       
        }
        catch (Exception e)
        {
            android.util.Log.w(TAG, "Reading SystemProperties is failed.");
        }
        
        android.util.Log.i(TAG, "DEFAULT_LOGON : " + DEFAULT_LOGON);
        android.util.Log.i(TAG, "DEFAULT_LOGLEVEL : " + DEFAULT_LOGLEVEL);
        
    }

    public static void log(String tag, String msg, int level)
    {
        if (DEFAULT_LOGON == false)
            return;
        
        // A message passes when its level is at or above the minimum; with the default DEBUG (3),
        // v() at VERBOSE (2) is dropped while d() at 3 and w() at 5 pass.
        if (DEFAULT_LOGLEVEL <= level)
        {
            switch (level)
            {
                case Log.VERBOSE:
                    android.util.Log.v(tag, msg);
                    break;
                    
                case Log.DEBUG:
                    android.util.Log.d(tag, msg);
                    break;
                    
                case Log.ERROR:
                    android.util.Log.e(tag, msg);
                    break;
                    
                case Log.WARN:
                    android.util.Log.w(tag, msg);
                    break;
                    
                // INFO and ASSERT both end here, as do any other values, and are written at info
                // priority.
                default:
                    android.util.Log.i(tag, msg);
                    break;
            }
        }
    }

    public static void v(String tag, String msg)
    {
        Log.log(tag, msg, Log.VERBOSE);
    }

    public static void d(String tag, String msg)
    {
        Log.log(tag, msg, Log.DEBUG);
    }
    
    public static void i(String tag, String msg)
    {
        Log.log(tag, msg, Log.INFO);
    }
    
    public static void w(String tag, String msg)
    {
        Log.log(tag, msg, Log.WARN);
    }
    
    public static void e(String tag, String msg)
    {
        Log.log(tag, msg, Log.ERROR);
    }
}

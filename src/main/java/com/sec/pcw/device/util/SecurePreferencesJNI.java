/*
 * Wraps a native secure string store behind three public operations: store, fetch and delete. The
 * static block loads the native library once when the class initialises. Each public method checks
 * the shared static flag first and skips the native call when it is set. Any Exception or Error
 * from a native call also sets that flag. After the first failure, every later call returns its
 * default (-1, null or false) without touching native code.
 */
package com.sec.pcw.device.util;

public class SecurePreferencesJNI {
    /**
     * Static, so it is shared by every instance. Only ever set to true, never reset, so one
     * failure disables the secure API for the life of the class.
     */
    private static boolean secureApiUnsupported = false;

    private static SecurePreferencesJNI instance = null;

    /**
     * Creates the single instance lazily on the first call. The native-support state lives in
     * static fields, so it does not depend on which instance is used.
     */
    public static SecurePreferencesJNI getInstance() {
        if (null == instance) {
            instance = new SecurePreferencesJNI();
        }
        return instance;
    }

    // Load the native secure storage library; on failure the secure API is treated as unsupported.
    static {
        try {
            System.loadLibrary("terrier");
        } catch (Exception e) {
            Log.e("PCWCLIENTTRACE_SecurePreferencesJNI", "failed to loading secure library");
            secureApiUnsupported = true;
        } catch (Error e1) {
            Log.e("PCWCLIENTTRACE_SecurePreferencesJNI", "failed to loading secure library");
            secureApiUnsupported = true;
        }
    }

    private native int getServiceFlag();

    private native int getRequiredAuthFlag();

    private native int setString(String url);

    private native String getString();

    private native void removeString();

    public final int storeString(String url) {
        Log.i("PCWCLIENTTRACE_SecurePreferencesJNI", "[SetString]");
        // Stays -1 when the API is unsupported, a flag is off, or the native call throws;
        // otherwise it holds setString's own return value.
        int ret = -1;
        if (secureApiUnsupported) {
            Log.w("PCWCLIENTTRACE_SecurePreferencesJNI", "SetString : secure API is not supported!!");
        } else {
            try {
                // Both flags must equal exactly 1. Because && short-circuits, an auth flag of 0
                // skips getServiceFlag entirely and the method returns -1.
                if ((1 == getRequiredAuthFlag()) && (1 == getServiceFlag())) {
                    ret = setString(url);
                } else {
                    Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                            "SetString : Service Flag or Required Auth Flag is not ON, so SetString() is ignored");
                }
            } catch (Exception e) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "SetString : secure API is not supported!! " + e.getMessage());
                secureApiUnsupported = true;
            } catch (Error err) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "SetString : secure API is not supported!! " + err.getMessage());
                secureApiUnsupported = true;
            }
            Log.i("PCWCLIENTTRACE_SecurePreferencesJNI", "[SetString] ret : " + ret);
        }
        return ret;
    }

    public final String fetchString() {
        Log.i("PCWCLIENTTRACE_SecurePreferencesJNI", "[GetString-S]");
        // Stays null when the API is unsupported or getString throws, so callers cannot tell a
        // failure from a null native result.
        String url = null;
        if (secureApiUnsupported) {
            Log.w("PCWCLIENTTRACE_SecurePreferencesJNI", "GetString : secure API is not supported!!");
        } else {
            try {
                url = getString();

            } catch (Exception e) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "GetString : secure API is not supported!! " + e.getMessage());
                secureApiUnsupported = true;
            } catch (Error err) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "GetString : secure API is not supported!! " + err.getMessage());
                secureApiUnsupported = true;
            }
            Log.i("PCWCLIENTTRACE_SecurePreferencesJNI", "[GetString-E]");
        }
        return url;
    }

    public final boolean deleteString() {
        boolean success = false;
        Log.i("PCWCLIENTTRACE_SecurePreferencesJNI", "[RemoveString]");
        if (secureApiUnsupported) {
            Log.w("PCWCLIENTTRACE_SecurePreferencesJNI", "RemoveString : secure API is not supported!!");
        } else {
            try {
                removeString();
            } catch (Exception e) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "RemoveString : secure API is not supported!! " + e.getMessage());
                secureApiUnsupported = true;
            } catch (Error err) {
                Log.w("PCWCLIENTTRACE_SecurePreferencesJNI",
                        "RemoveString : secure API is not supported!! " + err.getMessage());
                secureApiUnsupported = true;
            }
            // The flag was false on entry, so this is true only when removeString returned without
            // throwing.
            if (!secureApiUnsupported) {
                success = true;
            }
        }
        return success;
    }
}

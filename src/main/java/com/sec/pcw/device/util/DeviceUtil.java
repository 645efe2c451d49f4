/*
 * Builds a device identifier string and checks network connectivity. getDeviceID prefixes the
 * telephony id with IMEI: or MEID: according to phone type. When that yields nothing usable, it
 * falls back to system properties and ends with the serial number under TWID:, so the result is
 * never null. isNetworkAvailable tries Wi-Fi, then mobile, through a private per-type check, while
 * isNetworkAvailableVer2 inspects only the active network.
 */
package com.sec.pcw.device.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

public class DeviceUtil
{
    private static final String TAG = "PCWCLIENTTRACE_DeviceUtil";

    private static final String DEFAULT = "Default";

    public static String getDeviceID(Context context)
    {
        String deviceId = null;

        if (context != null)
        {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telMgr != null)
            {
                deviceId = telMgr.getDeviceId();
                if (deviceId != null)
                {
                    // An id made only of zeros, for example "000000000000000", is treated as
                    // absent and sent to the fallback.
                    if (deviceId.matches("0+"))
                    {
                        deviceId = null;
                    }
                    else
                    {

                        // Phone type decides the prefix: NONE and GSM give IMEI:, and CDMA gives
                        // MEID:, so "123" on a CDMA phone becomes "MEID:123". Any other type
                        // discards the id.
                        switch (telMgr.getPhoneType())
                        {
                            case TelephonyManager.PHONE_TYPE_NONE:
                                deviceId = "IMEI:" + deviceId;
                                break;

                            case TelephonyManager.PHONE_TYPE_GSM:
                                deviceId = "IMEI:" + deviceId;
                                break;

                            case TelephonyManager.PHONE_TYPE_CDMA:
                                deviceId = "MEID:" + deviceId;
                                break;

                            default:
                                deviceId = null;
                                break;
                        }
                    }
                }
            }
        }
        
        // This point is reached with a null id after a null context, a missing TelephonyManager, a
        // null or all-zero id, or an unlisted phone type.
        if (deviceId == null)
        {
            deviceId = getSystemPropertyDeviceID();
        }
        
        return deviceId;
    }

    private static String getSystemPropertyDeviceID()
    {
        String deviceId = null;

        // The ril.IMEI and ril.MEID properties are read only below Ice Cream Sandwich; on later
        // versions the method goes straight to the serial number.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            deviceId = SystemProperties.get("ril.IMEI", DEFAULT);

            // DEFAULT is returned when the property is unset, so it counts as absent just like an
            // all-zero value.
            if (DEFAULT.equals(deviceId) || deviceId.matches("0+"))
            {
                deviceId = null;
            }
            else
            {
                deviceId = "IMEI:" + deviceId;
            }

            if (deviceId == null)
            {
                deviceId = SystemProperties.get("ril.MEID", DEFAULT);

                if (DEFAULT.equals(deviceId) || deviceId.matches("0+"))
                {
                    deviceId = null;
                }
                else
                {
                    deviceId = "MEID:" + deviceId;
                }

            }
        }

        // fall back to the serial number
        if (deviceId == null)
        {
            // This branch yields a value even when ro.serialno is unset, namely "TWID:Default",
            // which keeps the result non-null.
            deviceId = SystemProperties.get("ro.serialno", DEFAULT);
            deviceId = "TWID:" + deviceId;
        }
        return deviceId;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        boolean isNetworkAvailale = false;

        // Wifi?
        if (isNetworkAvailable(context, ConnectivityManager.TYPE_WIFI))
        {
            isNetworkAvailale = true;
            Log.d(TAG, "Wifi is available");
        }
        else
        {
            // 3G mobile networks?
            if (isNetworkAvailable(context, ConnectivityManager.TYPE_MOBILE))
            {
                isNetworkAvailale = true;
                Log.d(TAG, "3G is available");
            }
            else
            {
                isNetworkAvailale = false;
                Log.w(TAG, "Network access is not available");
            }
        }

        return isNetworkAvailale;
    }

    /**
     * Reports true only when the network of the given ConnectivityManager type is both available
     * and connected or connecting; any exception while querying is logged and leaves false.
     */
    private static boolean isNetworkAvailable(Context context, int type)
    {
        boolean isConnect = false;
        ConnectivityManager connecitivyManager = null;
        NetworkInfo networkInfo = null;

        connecitivyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            if (connecitivyManager == null)
            {
                Log.e(TAG, "Network access is not available.");
            }
            else
            {
                networkInfo = connecitivyManager.getNetworkInfo(type);

                if (networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting())
                {
                    isConnect = true;
                }
                else
                {
                    isConnect = false;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Network access is not available: " + e.getMessage());
        }

        return isConnect;
    }

    /**
     * Applies the same test as the per-type check, but to getActiveNetworkInfo, so it covers
     * whatever network is currently the default rather than Wi-Fi or mobile specifically.
     */
    public static boolean isNetworkAvailableVer2(Context context)
    {
        boolean isConnect = false;
        ConnectivityManager connecitivyManager = null;
        NetworkInfo networkInfo = null;

        connecitivyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            if (connecitivyManager == null)
            {
                Log.e(TAG, "Network access is not available.");
            }
            else
            {
                networkInfo = connecitivyManager.getActiveNetworkInfo();

                if (networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting())
                {
                    isConnect = true;
                }
                else
                {
                    isConnect = false;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Network access is not available: " + e.getMessage());
        }

        return isConnect;
    }
}

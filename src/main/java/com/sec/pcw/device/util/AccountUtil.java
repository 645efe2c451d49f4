/*
 * Looks up accounts of two fixed types, com.google and com.osp.app.signin, through AccountManager.
 * It reports whether any exist, the first one's name, or whether a given name is still present.
 * Every account query goes through getAccountsByType. The name lookups call the matching
 * has-method first, so index 0 is read only when the array is non-empty. isMasterAccount instead
 * asks UserManager whether the process runs as the system user.
 */
package com.sec.pcw.device.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.UserManager;

public class AccountUtil
{
    private static final String TAG = "PCWCLIENTTRACE_AccountUtil";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    public static boolean hasGoogleAccount(Context context)
    {
        boolean ret = false;

        Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);

        if (accounts != null && accounts.length > 0)
        {
            ret = true;
            Log.d(TAG, "[hasGoogleAccount] - Google Account exist");
            Log.d(TAG, "account length: " + accounts.length);
        }
        else
        {
            ret = false;
            Log.w(TAG, "[hasGoogleAccount] - No Google Account");
        }

        return ret;
    }

    public static boolean hasSamungAccount(Context context)
    {
        boolean ret = false;

        Account[] accounts = getAccountsByType(context, SAMSUNG_ACCOUNT_TYPE);

        if (accounts != null && accounts.length > 0)
        {
            ret = true;
            Log.d(TAG, "[hasSamungAccount] - Samsung Account exist");
        }
        else
        {
            ret = false;
            Log.w(TAG, "[hasSamungAccount] - No Samsung Account");
        }

        return ret;
    }

    /**
     * Returns "" rather than null when no com.google account exists; with several, the first one
     * in AccountManager's order wins.
     */
    public static String getRegisteredGoogleAccount(Context context)
    {
        Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);

        String strGoogleAccount = "";
        if (hasGoogleAccount(context))
        {
            strGoogleAccount = accounts[0].name;
        }
        return strGoogleAccount;

    }

    /**
     * Returns true, meaning deleted, unless some com.google account has exactly this name; no
     * accounts at all, or a null name, also give true.
     */
    public static boolean isGoogleAccountDeleted(Context context, String registredAccounttName)
    {
        boolean ret = true;

        Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);

        if (hasGoogleAccount(context))
        {
            for (int i = 0; i < accounts.length; i++)
            {
                // The comparison is case-sensitive String.equals on the account name.
                if (accounts[i].name.equals(registredAccounttName))
                {
                    ret = false;
                    Log.d(TAG, "Google Account exist");
                    break;
                }
            }
        }

        return ret;
    }

    public static String getRegisteredSamsungAccount(Context context)
    {
        Account[] accounts = getAccountsByType(context, SAMSUNG_ACCOUNT_TYPE);

        String strSamsungAccount = "";
        if (hasSamungAccount(context))
        {
            strSamsungAccount = accounts[0].name;
        }

        return strSamsungAccount;
    }

    /**
     * Wraps AccountManager.getAccountsByType for the given type string; both has-methods treat a
     * null or empty array as no account.
     */
    private static Account[] getAccountsByType(Context context, String accountType)
    {
        Account[] accounts = null;

        AccountManager accManager = AccountManager.get(context);

        accounts = accManager.getAccountsByType(accountType);

        return accounts;
    }

    /**
     * True when the app runs as the device's owner (system) user.
     */
    public static boolean isMasterAccount(Context context)
    {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        return userManager.isSystemUser();
    }
}

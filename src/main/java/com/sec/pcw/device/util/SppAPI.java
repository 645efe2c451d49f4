/*
 * Wraps the SPP push client service for an app: the constructor starts and binds the service on a
 * background thread, and the connection callback stores the binder in a static field and opens a
 * per-instance condition variable. Registration and deregistration call the binder when it is
 * present and otherwise fall back to a broadcast request intent. The three query methods each
 * spawn a thread that waits up to a minute on the condition, then deliver the service's answer
 * through a callback on that thread. close, also reached from finalize, waits on the same
 * condition before unbinding and clearing the shared binder.
 */
package com.sec.pcw.device.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sec.spp.push.IPushClientService;

import java.io.Closeable;

public class SppAPI implements Closeable {
  final private static String Tag = "PCWCLIENTTRACE_SppAPI";
  /**
   * Shared by close and the three query methods as the longest wait on mCondition; 60000 ms is one
   * minute.
   */
  private static final int BLOCK_TIMEOUT = 60000; /* in millisec., to wait for the service connection */
  private final static String SPP_SERVICE_ACTION = "com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION"; /* for SPP */

  /**
   * Static, so every SppAPI instance shares one binder; a connection made by any instance makes
   * Method 1 available to all of them, and a disconnect or any instance's close clears it for all.
   */
  private static IPushClientService mService = null;
  private Context mContext = null;

  /**
   * Starts closed, opens when this instance's connection delivers a binder and closes again on
   * disconnect, so block() returns at once while connected and waits otherwise.
   */
  private ConditionVariable mCondition;
  private ServiceConnection mPushClientConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(Tag, "[ServiceConnection] onServiceConnected");
      // Writes the shared static binder; the condition is opened only for a non-null binder, so
      // waiting threads keep waiting if the conversion yields null.
      mService = IPushClientService.Stub.asInterface(service);
      if (null == mService) {
        Log.w(Tag, "[ServiceConnection] ServiceConnection - failed");
      } else {
        Log.d(Tag, "[ServiceConnection] ServiceConnection - success");
        if (null != mCondition) {
          mCondition.open();
        }
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      Log.i(Tag, "[ServiceConnection] onServiceDisconnected");
      // Clearing the condition as well makes later queries wait for a reconnect instead of
      // proceeding at once.
      mService = null;
      if (null != mCondition) {
        mCondition.close();
      }
    }
  };

  public SppAPI(Context context) {
    /* block "null" context */
    if (null == context) {
      // A null context is rejected with an Error rather than an exception, so handlers that catch
      // Exception will not see it.
      throw new ExceptionInInitializerError("context is null");
    }

    /* for ApplicationContext */
    mContext = context.getApplicationContext();
    mCondition = new ConditionVariable();

    // Starting and binding run off the caller's thread, so the constructor returns before any
    // connection; right after construction mService may still be null and registration then takes
    // the broadcast path.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        /* Spp Service Reference - stub */
        ComponentName cn = mContext.startService(new Intent(SPP_SERVICE_ACTION));
        Log.d(Tag, "startService requested");
        Log.v(Tag, "ComponentName : " + cn);

        /* binding SPP service */
        if (null != cn) {
          // Reached only when startService resolved a component; otherwise nothing is bound, this
          // instance's condition never opens, and each of its queries times out.
          Intent bindIntent = new Intent(SPP_SERVICE_ACTION);
          boolean bResult = mContext.bindService(bindIntent, mPushClientConnection,
              Context.BIND_AUTO_CREATE);
          Log.d(Tag, "bindService(mPushClientConnection) requested. bResult=" + bResult);
        }
      }
    });

    /* start thread */
    thread.start();
  }

  public void finalize() {
    Log.i(Tag, "[finalize]");
    /* Override finalize() to unbind */
    try {
      // super.finalize runs first and its failure is only logged, so close is still attempted for
      // a collected instance.
      super.finalize();
    } catch (Throwable e) {
      Log.e(Tag, "finalize() failed - " + e.toString());
    }
    close();
  }

  public void close() {
    Log.i(Tag, "[close]");

    /* unbindService */
    if ((null != mService) && (null != mContext)) {
      // Acts only when a binder is present and the context has not been cleared, so calls before a
      // connection or after a finished close do nothing. The context is copied to a local because
      // the field is nulled before unbindService runs.
      final Context context = mContext;
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Blocking happens on a new thread so close returns at once; if the condition does not
          // open within the timeout, nothing is cleared and the binding stays.
          if (mCondition.block(BLOCK_TIMEOUT)) {
            // Because the field is static, this clears the binder for every instance.
            mService = null;
            mContext = null;
            Log.d(Tag, "unbindService(mPushClientConnection) requested.");
            context.unbindService(mPushClientConnection);
            Log.d(Tag, "unbindService(mPushClientConnection) finished.");
          } else {
            Log.e(Tag, "unbindService(mPushClientConnection) failed. - Service not registered");
          }
        }
      });

      /* start thread */
      thread.start();
    }
  }

  private Intent addIntentFlag(Intent intent) {
    Log.i(Tag, "[addIntentFlag]");
    /*
     * In Android 3.1 or later, adds "Intent.FLAG_INCLUDE_STOPPED_PACKAGES".
     */
    if (null != intent) {
      // Stays 0 when the SDK string does not parse, which leaves the flag off.
      int SDK_VERSION = 0;
      try {
        SDK_VERSION = Integer.parseInt(android.os.Build.VERSION.SDK);
      } catch (NumberFormatException e) {
        Log.w(Tag, "NumberFormatException is occurred ("
            + android.os.Build.VERSION.SDK + ")");
      }
      // For example, a level of 15 passes 12 <= 15 and gets the flag, while 10 does not.
      if (12 <= SDK_VERSION) {
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.d(Tag, "add Intent.FLAG_INCLUDE_STOPPED_PACKAGES");
      }
    }
    // A null intent is returned unchanged.
    return intent;
  }

  public void registration(String appId, String userData) {
    Log.i(Tag, "[registration]");

    Log.v(Tag, "appId : (" + appId + ")");
    Log.v(Tag, "userData : (" + userData + ")");

    if (null != mService) {
      /* registration Method 1 - Service Stub */
      try {
        // The binder path sends the app's package name in place of userData, which only the
        // broadcast path carries.
        String sPackageName = mContext.getPackageName();
        mService.registration(appId, sPackageName);
        Log.d(Tag, "[Method1] mService.registration requested");
      } catch (RemoteException e) {
        e.printStackTrace();
        Log.e(Tag, "mService.registration() failed - " + e.toString());
      }
    } else if (null != mContext) {
      /* registration Method 2 - broadcasting friendly intent */
      Intent qIntent = new Intent("com.sec.spp.action.SPP_REQUEST");
      // reqType 1 marks a registration request; deregistration sends 2 on the same action.
      qIntent.putExtra("reqType", 1);
      qIntent.putExtra("appId", appId);
      qIntent.putExtra("userdata", userData);
      qIntent = addIntentFlag(qIntent);

      /* SPP Client broadcast intent */
      mContext.sendBroadcast(qIntent);
      Log.d(Tag, "[Method2] broadcast intent");
    } else {
      // Reached when neither a binder nor a context is available, as after a completed close.
      Log.e(Tag, "mService.registration() failed");
    }
  }

  public void deregistration(String appId) {
    Log.i(Tag, "[deregistration]");

    Log.v(Tag, "appId : (" + appId + ")");

    if (null != mService) {
      /* deregistration Method 1 - Service Stub */
      try {
        mService.deregistration(appId);
        Log.d(Tag, "[Method1] mService.deregistration requested");
      } catch (RemoteException e) {
        e.printStackTrace();
        Log.e(Tag, "mService.deregistration() failed - " + e.toString());
      }
    } else if (null != mContext) {
      /* deregistration Method 2 - broadcasting friendly intent */
      Intent qIntent = new Intent("com.sec.spp.action.SPP_REQUEST");
      // Unlike registration, no userdata extra is sent.
      qIntent.putExtra("reqType", 2);
      qIntent.putExtra("appId", appId);
      qIntent = addIntentFlag(qIntent);

      /* SPP Client Intent call */
      mContext.sendBroadcast(qIntent);
      Log.d(Tag, "[Method2] broadcast intent");
    } else {
      Log.e(Tag, "mService.deregistration() failed");
    }
  }

  /**
   * Receives getRegId's result on the worker thread that fetched it.
   */
  public interface OnStringResultCallBack {
    void onStringResult(String result);
  }

  /**
   * The callback runs on the worker thread, not the caller's. It is never invoked on timeout,
   * RemoteException, or when another instance's close has cleared the shared binder.
   */
  public void getRegId(final String appId, final OnStringResultCallBack callback) {
    Log.i(Tag, "[getRegId]");
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          IPushClientService service;
          // mService is read once into a local, so a concurrent clear after the check cannot make
          // the call use null; both a timed-out block() and a null binder take the else branch.
          if (mCondition.block(BLOCK_TIMEOUT) && null != (service = mService)) {
            // registrationID
            String regid = service.getRegId(appId);
            Log.v(Tag, "mService.getRegId(" + appId + ") requested. regid : " + regid);
            if (null != callback) {
              callback.onStringResult(regid);
            }
          } else {
            Log.e(Tag, "mService.getRegId failed because of the timeout.");
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          Log.e(Tag, "mService.getRegId() failed - " + e.toString());
        }
      }
    });

    /* start thread */
    thread.start();
  }

  /**
   * Receives isPushAvailable's answer on its worker thread.
   */
  public interface OnBooleanResultCallBack {
    void onBooleanResult(boolean result);
  }

  /**
   * Same wait-then-call pattern as getRegId: the callback gets the answer only if the condition
   * opens within the timeout and a binder is present.
   */
  public void isPushAvailable(final OnBooleanResultCallBack callback) {
    Log.i(Tag, "[isPushAvailable]");
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          IPushClientService service;
          if (mCondition.block(BLOCK_TIMEOUT) && null != (service = mService)) {
            // pushAvailiable
            boolean bPushAvailable = service.isPushAvailable();
            Log.d(Tag, "mService.isPushAvailable() requested. bPushAvailable : " + bPushAvailable);
            if (null != callback) {
              callback.onBooleanResult(bPushAvailable);
            }
          } else {
            Log.e(Tag, "mService.isPushAvailable() failed because of the timeout.");
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          Log.e(Tag, "mService.isPushAvailable() failed - " + e.toString());
        }
      }
    });

    /* start thread */
    thread.start();
  }

  /**
   * Receives the registered app id list on the worker thread; the array may be null.
   */
  public interface OnStringArrayResultCallBack {
    void onStringArrayResult(String[] result);
  }

  public void getRegisteredAppIDs(final OnStringArrayResultCallBack callback) {
    Log.i(Tag, "[getRegisteredAppIDs]");
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          IPushClientService service;
          if (mCondition.block(BLOCK_TIMEOUT) && null != (service = mService)) {
            String[] mAppLists = service.getRegisteredAppIDs();
            // A null array is logged as empty but still passed to the callback unchanged, so
            // callers must handle null.
            if (mAppLists != null) {
              Log.d(Tag, "------------start --------------");
              Log.d(Tag, "  count : " + mAppLists.length);
              for (String mApp : mAppLists) {
                Log.v(Tag, "Registered Application ID : " + mApp);
              }
              Log.d(Tag, "------------  end  --------------");
            } else {
              Log.d(Tag, "Registered Application is empty - mAppLists is null ");
            }
            if (null != callback) {
              callback.onStringArrayResult(mAppLists);
            }
          } else {
            Log.e(Tag, "mService.isPushAvailable() failed because of the timeout.");
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          Log.e(Tag, "mService.isPushAvailable() failed - " + e.toString());
        }
      }
    });

    /* start thread */
    thread.start();
  }

  public void ackNotification(String appId, String notiId) {
    Log.i(Tag, "[isPushAvailable]");
    // TextUtils.isEmpty treats null and "" alike; a missing id or a missing binder returns here,
    // and there is no broadcast fallback for acknowledgements.
    if (null == mService || TextUtils.isEmpty(appId) || TextUtils.isEmpty(notiId)) {
      Log.w(Tag, "insufficient arguments");
      Log.v(Tag, "mService : " + mService);
      Log.v(Tag, "appId : " + appId);
      Log.v(Tag, "notiId : " + notiId);
      return;
    }

    try {
      // The service receives the two ids joined as notiId;appId; for example, "n7" and "app1" give
      // "n7;app1".
      String notificationId = new StringBuilder(notiId).append(";").append(appId).toString();
      mService.ackNotification(notificationId);
      Log.d(Tag, "mService.ackNotification() requested.");
    } catch (RemoteException e) {
      e.printStackTrace();
      Log.e(Tag, "mService.ackNotification() failed - " + e.toString());
    }
  }
}

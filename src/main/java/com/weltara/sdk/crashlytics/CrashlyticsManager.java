/*
 * Loads crash-reporting providers by reflection and fans calls out to them. init resolves a
 * CrashlyticsType to a provider class and obtains an instance. It passes that instance the debug
 * flag and a listener that relays exception and ANR notices to the manager's own listener, then
 * calls the provider's init with a context and the parameter map. Only after that does it record
 * the provider under the type's name. setUserInfo and sendUncaughtException then forward to every
 * recorded provider, catching each provider's failure so the rest still run. The static helpers
 * raise test exceptions on the UI thread or on a new thread, and log the chain of default uncaught
 * exception handlers.
 */
package com.weltara.sdk.crashlytics;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CrashlyticsManager {

    public interface ReportCallback {
        void onCallback(String name, HashMap<String, String> data);
    }

    private static CrashlyticsManager mInstance = null;

    private static String TAG = "CrashlyticsManager";

    /**
     * Passed to each provider during its init, so a provider only gets the value held at that
     * moment. It also gates nearly all logging here.
     */
    private boolean mDebug = false;

    public void setDebug(boolean debug) {
        this.mDebug = debug;
        MufCrashlyticsUtil.setDebug(debug);
    }

    public static CrashlyticsManager getInstance() {
        if (mInstance == null) {
            // Created on first call without any locking.
            mInstance = new CrashlyticsManager();
        }

        return mInstance;
    }



    private Context mContext = null;
    /**
     * Keyed by CrashlyticsType.getName(). A key is present only for a provider whose init call
     * returned normally.
     */
    private Map<String, CrashlyticsBase> mCrashlytics = null;
    private Map<String, String> mConfigs = null;

    /**
     * Read each time a provider reports rather than copied into it, so setting it after init still
     * reaches providers that are already set up.
     */
    private CrashlyticsBase.NotifyListener mNotifyListener = null;
    public void setNotifyListener(CrashlyticsBase.NotifyListener listener) {
        mNotifyListener = listener;
    }

    private CrashlyticsManager() {
        try {
            // A failure to load the native library is logged even when debug is off, and it does
            // not stop construction.
            System.loadLibrary("MufSDK");
        } catch (Throwable throwable) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + throwable.toString());
        }

        if (mCrashlytics == null) {
            mCrashlytics = new HashMap<String, CrashlyticsBase>();
        }

        if (mContext == null) {
            // May be null if no activity is current yet; each init tries again.
            mContext = ActivityUtil.getInstance().getCurrentActivity();
        }
    }

    public void init(String crashlyticsType, String parametersStr) {
        if (crashlyticsType == null || crashlyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null or empty");
            }
            return;
        }

        if (parametersStr == null || parametersStr.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(parametersStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObj);

            // The type string is lower-cased before Enum.valueOf, so it matches only enum
            // constants declared in lower case. Any other name throws IllegalArgumentException,
            // which is caught below, as is malformed JSON.
            init(Enum.valueOf(CrashlyticsType.class, crashlyticsType.toLowerCase()), parameters);
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + throwable.toString());
            }
        }
    }

    public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {
        if (crashlyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null");
            }
            return;
        }

        if ((parameters == null) || parameters.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        String className = "";
        String typeName = "";
        try {
            if (mContext == null) {
                mContext = ActivityUtil.getInstance().getCurrentActivity();
            }

            typeName = crashlyticsType.getName();
            // A type already recorded is not initialized again. A type whose init failed was never
            // recorded, so it can be retried.
            if (mCrashlytics.containsKey(typeName)) {
                if (mDebug) {
                    Log.w(TAG, "init, type: " + typeName + " is inited");
                }
                return;
            }

            className = crashlyticsType.getClazzName();
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + throwable.toString());
            }
            return;
        }

        try {
            // The class is resolved as com.weltara.sdk.crashlytics.<typeName>.<className>.
            Class<?> clazz =
                    Class.forName("com.weltara.sdk.crashlytics." + typeName + "." + className);
            // Prefer the provider's singleton, fall back to a new instance
            Object instance = null;
            // getDeclaredMethod throws when the class declares no getInstance, which sends control
            // to the outer catch. So newInstance runs only when getInstance exists and returns
            // null. The argument given to invoke is ignored for a static method.
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
            if (getInstanceMethod != null) {
                instance = getInstanceMethod.invoke(clazz);
            }

            if (instance == null) {
                instance = clazz.newInstance();
            }

            try {
                // getMethod also finds a public inherited setDebug. A failure here is logged and
                // init continues without it.
                Method setDebugMethod = clazz.getMethod("setDebug", new Class[] { Boolean.TYPE });
                if (setDebugMethod != null) {
                    setDebugMethod.invoke(instance, mDebug);
                }
            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.e(TAG, "init, setDebug, Throwable: " + throwable.toString());
                }
            }

            try {
                Method setNotifyListenerMethod = clazz.getMethod(
                        "setNotifyListener", new Class[] { CrashlyticsBase.NotifyListener.class });
                if (setNotifyListenerMethod != null) {
                    // The wrapper reads mNotifyListener on each call, so providers always report
                    // to whatever listener the manager holds at that time, including none.
                    setNotifyListenerMethod.invoke(instance, new CrashlyticsBase.NotifyListener() {
                        @Override
                        public void onHandleException(
                                CrashlyticsType crashlyticsType, HashMap<String, String> parameters) {
                            if (mNotifyListener != null) {
                                mNotifyListener.onHandleException(crashlyticsType, parameters);
                            }
                        }

                        @Override
                        public void onHandleANR(
                                CrashlyticsType crashlyticsType, HashMap<String, String> parameters) {
                            if (mNotifyListener != null) {
                                mNotifyListener.onHandleANR(crashlyticsType, parameters);
                            }
                        }
                    });
                }
            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.e(TAG, "init, setNotifyListener, Throwable: " + throwable.toString());
                }
            }

            // getDeclaredMethod requires init(Context, HashMap) to be declared on the provider
            // class itself. An init that is only inherited throws here, and the provider is not
            // recorded.
            Method initMethod = clazz.getDeclaredMethod(
                    "init", new Class[] { Context.class, HashMap.class });
            initMethod.invoke(instance, mContext, parameters);

            // Recording happens only after init has returned. A class that is not a
            // CrashlyticsBase fails this cast and is left out.
            mCrashlytics.put(typeName, (CrashlyticsBase) instance);

            if (mDebug) {
                Log.d(TAG, "init, type: " + typeName + ", count: " + mCrashlytics.size());
            }

        } catch (Throwable throwable) {
            try {
                if (mDebug) {
                    Log.e(TAG,
                            "init, can not init: " + typeName
                                    + ", from: " + className
                                    + ", Throwable: "
                                    + throwable.toString());
                }
            } catch (Throwable throwable1) {
                if (mDebug) {
                    Log.e(TAG, "init, Throwable: " + throwable1.toString());
                }
            }
        }
    }

    public void setUserInfo(String userinfoStr) {
        if (userinfoStr == null || userinfoStr.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }

        if (mCrashlytics != null) {
            try {
                JSONObject jsonObj = new JSONObject(userinfoStr);
                HashMap<String, Object> userInfo = JsonUtil.jsonToHashMap(jsonObj);

                // The same parsed map is handed to every provider. A provider that throws is
                // ignored so the others still receive it.
                for (CrashlyticsBase crashlyticsBase : mCrashlytics.values()) {
                    if (crashlyticsBase != null) {
                        try {
                            crashlyticsBase.setUserInfo(userInfo);
                        } catch (Throwable throwable) {
                        }
                    }
                }

            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.e(TAG, "setUserinfo, Throwable: " + throwable.toString());
                }
            }
        }
    }

    public boolean isAvailable(String provider) {
        if (provider == null || provider.isEmpty()) {
            return false;
        }

        try {
            String lprovider = provider.toLowerCase();
            // The name is lower-cased before the lookup, so it finds a provider only if getName()
            // produced a lower-case key. For example, "Foo" and "foo" both look up "foo".
            if (mCrashlytics.containsKey(lprovider)) {
                return true;
            }
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "isAvailable, Throwable: " + throwable.toString());
            }
        }

        return false;
    }

    public void sendUncaughtException(Thread t, Throwable e) {
        Thread thread = t;
        // A null thread is replaced with the caller's own thread before forwarding.
        if (thread == null) {
            thread = Thread.currentThread();
        }

        if (mCrashlytics != null && mCrashlytics.size() > 0) {
            for (CrashlyticsBase crashlyticsBase : mCrashlytics.values()) {
                try {
                    // Each provider gets the same thread and throwable. A provider that throws is
                    // logged and skipped.
                    crashlyticsBase.SendUncaughtException(thread, e);
                } catch (Throwable throwable) {
                    if (mDebug) {
                        Log.e(TAG, "sendUncaughtException, Throwable: " + throwable.toString());
                    }
                }
            }
        }
    }

    /**
     * Test helper that posts a task to the UI thread. The task sleeps 500 ms there and then
     * throws, so the exception goes through the main thread's uncaught exception handling.
     */
    public static void MainThreadThrowable() {
        ActivityUtil.runTaskOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable throwable) {
                }

                long currentTimestamp = System.currentTimeMillis();
                Date date = new Date(currentTimestamp);
                throw new RuntimeException("Test MainThread Exception, " + date.toGMTString());
            }
        });
    }

    /**
     * The same test on a newly started thread, so the exception reaches that thread's handler
     * rather than the main thread's.
     */
    public static void threadThrowable() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable throwable) {
                }

                long currentTimestamp = System.currentTimeMillis();
                Date date = new Date(currentTimestamp);
                throw new RuntimeException("Test Thread Exception, " + date.toGMTString());
            }
        });
        thread.start();
    }

    /**
     * Logs the chain of default uncaught exception handlers. It looks one or two field levels deep
     * in each handler for the next one, and stops when none is found or the chain comes back to a
     * handler already logged.
     */
    public static void printUncaughtExceptionHandlers() {
        Thread.UncaughtExceptionHandler curUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        boolean found = curUncaughtExceptionHandler != null;
        // Identity, not equals, decides whether a handler was already seen, so a chain that loops
        // back stops at the first handler it revisits.
        Set<Object> logged = Collections.newSetFromMap(new IdentityHashMap<>());
        while (found && logged.add(curUncaughtExceptionHandler)) {
            Log.e(TAG, "UncaughtExceptionHandler " + curUncaughtExceptionHandler.getClass().getName());
            found = false;
            // Only fields declared on the handler's own class are searched, not those of its
            // superclasses, and the first field holding a handler wins.
            Field[] fields = curUncaughtExceptionHandler.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object value = field.get(curUncaughtExceptionHandler);
                    if (value instanceof Thread.UncaughtExceptionHandler) {
                        found = true;
                        curUncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) value;
                        break;
                    }

                    // When a field does not hold a handler, the object it holds is searched one
                    // level further. A null field makes getClass throw; the catch below prints
                    // that and the loop moves to the next field.
                    Field[] innerFields = value.getClass().getDeclaredFields();
                    for (Field innerField : innerFields) {
                        innerField.setAccessible(true);
                        Object innerValue = innerField.get(value);
                        if (innerValue instanceof Thread.UncaughtExceptionHandler) {
                            found = true;
                            curUncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) innerValue;
                            break;
                        }
                    }

                    // Leaves the outer field loop as soon as the inner search has found the next
                    // handler.
                    if (found) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}

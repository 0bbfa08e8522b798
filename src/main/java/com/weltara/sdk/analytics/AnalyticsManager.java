/*
 * Keeps a registry of third-party analytics providers and routes app calls to them. Each provider
 * is loaded by reflection from an enum entry, configured with debug mode and one shared callback
 * listener, initialised with JSON-derived parameters, then stored under its type name. Generic
 * events go to native code, while provider-specific events and lifecycle calls (resume, pause,
 * destroy) go to the registered providers. Provider callbacks fan out to app-registered listeners
 * and, when enabled, to native code as a callback name plus a JSON string. A native library is
 * loaded once, when the singleton is first built.
 */
package com.weltara.sdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;
import com.weltara.sdk.tools.ContextUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lazily created singleton; every piece of state below is instance state shared by the public
 * entry points and the reflective provider loading.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    /**
     * Created on first getInstance call with no synchronisation, so concurrent first calls can
     * each build an instance.
     */
    private static AnalyticsManager mInstance = null;
    /**
     * Gates most error logging here and is passed to each provider's setDebug at init time, so
     * later changes do not reach providers already initialised.
     */
    private boolean mDebug = false;
    /**
     * Filled on the first successful-path init call and then reused for every later provider init.
     */
    private Context mContext = null;
    /**
     * Single bridge listener handed to every provider; built once by initListener and reused.
     */
    private IAnalyticsListener mAnalyticsListener = null;
    /**
     * Initialised providers keyed by AnalyticsType.getName(); a key is added only after the
     * provider's init method returns without throwing.
     */
    private Map<String, AnalyticsBase> mAnalytics = null;
    /**
     * Parameter maps keyed by the same names as mAnalytics, kept so one provider's settings can be
     * passed to another in setAdjustParams.
     */
    private Map<String, HashMap<String, Object>> mAnalyticsParams = null;
    /**
     * App-level listeners; stays null until the first non-null addListener call, which the
     * dispatch loops check for.
     */
    private List<IAnalyticsListener> mAnalyticsListeners = null;
    /**
     * When false, provider callbacks reach only Java listeners and nativeOnEvent returns before
     * calling native code.
     */
    private boolean mIsNativeListen = false;

    public static AnalyticsManager getInstance() {
        if(mInstance == null) {
            mInstance = new AnalyticsManager();
        }
        return mInstance;
    }

    /**
     * A failed library load is only logged, so construction still succeeds; later native calls
     * then throw and are caught by their callers.
     */
    private AnalyticsManager() {
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable t) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + t.toString());
        }

        // Both maps always exist after construction, which is why most methods index them without
        // a null check.
        if (mAnalytics == null) {
            mAnalytics = new HashMap<>();
        }

        if(mAnalyticsParams == null) {
            mAnalyticsParams = new HashMap<>();
        }
    }

    public void setDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    /**
     * Ignores null and duplicate listeners (duplicates judged by equals via contains), so one
     * listener gets each callback at most once.
     */
    public void addListener(IAnalyticsListener listener) {
        if(null == listener) {
            return;
        }

        if (null == mAnalyticsListeners) {
            mAnalyticsListeners = new ArrayList<>();
        } else {
            if(mAnalyticsListeners.contains(listener)) {
                return;
            }
        }

        try {
            mAnalyticsListeners.add(listener);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "addListener, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Removes one matching entry; does nothing when no listener was ever added.
     */
    public void removeListener(IAnalyticsListener listener) {
        if(null == listener ||
                null == mAnalyticsListeners) {
            return;
        }

        try {
            mAnalyticsListeners.remove(listener);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "removeListener, Throwable: " + t.toString());
            }
        }
    }

    public void setNativeListen(boolean isListen) {
        if(mDebug) {
            Log.d(TAG, "setNativeListen, isListen: " + isListen);
        }

        mIsNativeListen = isListen;
    }

    /**
     * Parses the JSON object into a map and forwards to the typed init; any parse or lookup
     * failure is caught and only logged in debug mode.
     */
    public void init(String analyticsType, String parametersJsonStr) {
        if(null == analyticsType || analyticsType.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "init, analyticsType is null or empty");
            }
            return;
        }

        // Rejects empty input before parsing; an empty object "{}" passes here but is then refused
        // by the typed init's isEmpty check.
        if(null == parametersJsonStr || parametersJsonStr.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObject);
            // Enum.valueOf needs an exact constant name, so after lowercasing only a
            // lowercase-named constant matches; for example "Adjust" becomes "adjust", and if no
            // such constant exists the IllegalArgumentException is caught below.
            init(Enum.valueOf(AnalyticsType.class, analyticsType.toLowerCase()), parameters);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Loads, configures and registers one provider; the steps run in a fixed order: debug flag,
     * then listener, then init, then registration.
     */
    public void init(AnalyticsType analyticsType, HashMap<String, Object> parameters) {
        if(null == analyticsType) {
            if(mDebug) {
                Log.e(TAG, "init, analyticsType is null");
            }
            return;
        }

        // An empty parameter map is refused, so every registered provider has at least one
        // parameter stored in mAnalyticsParams.
        if(null == parameters || parameters.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        Log.d(TAG, "AnalyticsManager.init2: " + analyticsType + "," + parameters.toString());

        // The context is taken once and shared by all providers initialised afterwards.
        if(mContext == null) {
            mContext = ContextUtil.getApplicationContext();
        }

        String name = analyticsType.getName();
        // Re-initialising a registered type is a no-op, so a provider's init runs at most once per
        // process unless an earlier attempt failed before registration.
        if(mAnalytics.containsKey(name)) {
            if(mDebug) {
                Log.w(TAG, "init, type: " + name + " is inited");
            }
            return;
        }

        String clazzName = analyticsType.getClazzName();
        if(mDebug) {
            Log.w(TAG, "analyticsType,start: " + clazzName);
        }

        try {
            // The provider class is resolved by convention. For example, name "adjust" gives the
            // class com.weltara.sdk.analytics.adjust.<clazzName>.
            Class<?> cls = Class.forName("com.weltara.sdk.analytics." + name + "." + clazzName);

            Object instance = null;

            // Prefers a static getInstance so providers that are themselves singletons are not
            // duplicated; invoke's receiver is ignored for static methods.
            Method getInstanceMethod = cls.getDeclaredMethod("getInstance");
            if(getInstanceMethod != null) {
                instance = getInstanceMethod.invoke(cls);
            }

            // Falls back to the no-argument constructor when getInstance returns null.
            if(instance == null) {
                instance = cls.newInstance();
            }

            // setDebug is optional on a provider; a missing method is caught here without aborting
            // the init.
            try {
                Method setDebugMethod = cls.getMethod("setDebug", boolean.class);
                if(setDebugMethod != null) {
                    setDebugMethod.invoke(instance, mDebug);
                }
            } catch (Throwable t) {
                if(mDebug) {
                    Log.e(TAG, "init, setDebug, Throwable: " + t.toString());
                }
            }

            // setListener is optional too; the bridge listener is built only when the provider
            // exposes it.
            try {
                Method setListenerMethod = cls.getMethod("setListener", IAnalyticsListener.class);
                if(setListenerMethod != null) {
                    initListener();
                    setListenerMethod.invoke(instance, mAnalyticsListener);
                }
            } catch (Throwable t) {
                if(mDebug) {
                    Log.e(TAG, "init, setListener, Throwable: " + t.toString());
                }
            }

            // Unlike the optional setters, a missing or failing init method throws to the outer
            // catch, leaving the type unregistered so a later init call can retry it.
            Method initMethod = cls.getDeclaredMethod("init", new Class[] { Context.class,HashMap.class });
            initMethod.invoke(instance, new Object[] { mContext,parameters });

            // The cast runs after init, so a class that is not an AnalyticsBase has already been
            // initialised yet is never registered.
            mAnalytics.put(name, (AnalyticsBase) instance);

            mAnalyticsParams.put(name, parameters);

            // Runs after every successful init, so it does not matter which of the two providers
            // it links is initialised first; the second one to register triggers the copy.
            setAdjustParams();
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "init, can not init: " + name + ", from: " + clazzName + ", Throwable: " + t.toString());
            }
        }
    }

    /**
     * Passes the parameters stored under one fixed provider key to the provider registered under
     * another fixed key, as extra parameters; nothing happens until both keys are present.
     */
    private void setAdjustParams() {
        if(mAnalytics == null || mAnalyticsParams == null) {
            return;
        }

        try {
            if(mAnalytics.containsKey("adjust") &&
                    mAnalyticsParams.containsKey("facebookads")) {
                AnalyticsBase adjustAnalytics = mAnalytics.get("adjust");
                HashMap<String, Object> fbParams = mAnalyticsParams.get("facebookads");
                adjustAnalytics.setExtraParams(fbParams);
                Log.w(TAG, "setAdjustParams: " + fbParams);
            }
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "setAdjustParams, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Parses once and hands the same map to every registered provider.
     */
    public void setUserInfo(String userInfoJsonStr) {
        if(null == userInfoJsonStr || userInfoJsonStr.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }

        if(null == mAnalytics) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(userInfoJsonStr);
            HashMap<String, Object> userInfo = JsonUtil.jsonToHashMap(jsonObject);

            for (AnalyticsBase analytics : mAnalytics.values()) {
                if (null != analytics) {
                    try {
                        // A provider that throws is skipped silently so the remaining providers
                        // still receive the user info.
                        analytics.setUserInfo(userInfo);
                    } catch (Throwable t) {

                    }
                }
            }
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "setUserinfo, Throwable: " + t.toString());
            }
        }
    }

    /**
     * True only for types already registered by init, compared against the lowercased input.
     */
    public boolean isAvailable(String analyticsType) {
        if(null == analyticsType || analyticsType.isEmpty()) {
            return false;
        }

        String type = analyticsType.toLowerCase();

        if(mAnalytics.containsKey(type)) {
            return true;
        }

        return false;
    }

    /**
     * Generic event with no parameters; forwards with null, which the two-argument overload turns
     * into "{}".
     */
    public void trackEvent(String eventName) {
        if(null == eventName || eventName.isEmpty()) {
            Log.e(TAG, "trackEvent 1, eventName is null or empty");
            return;
        }

        trackEvent(eventName, null);
    }

    /**
     * Generic events bypass the Java providers and go straight to native code as a name plus a
     * JSON string.
     */
    public void trackEvent(String eventName, String parametersJsonStr) {
        if(null == eventName || eventName.isEmpty()) {
            Log.e(TAG, "trackEvent 2, eventName is null or empty");
            return;
        }

        if(null == parametersJsonStr || parametersJsonStr.isEmpty()) {
            parametersJsonStr = "{}";
        }

        try {
            // Fails with an UnsatisfiedLinkError, caught here, when the native library did not
            // load in the constructor.
            nativeTrackEvent(eventName, parametersJsonStr);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, nativeTrackEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Targets one provider by type name using a provider-specific event token rather than a
     * generic event name.
     */
    public void trackEvent(String analyticsType, String eventToken, String parametersJsonStr) {
        if(null == analyticsType || analyticsType.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }
            return;
        }

        if(null == eventToken || eventToken.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        if(null == parametersJsonStr || parametersJsonStr.isEmpty()) {
            parametersJsonStr = "{}";
        }

        // If the JSON does not parse, parameters stays null and the provider is still called with
        // null rather than the call being dropped.
        HashMap<String, Object> parameters = null;
        try {
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            parameters = JsonUtil.jsonToHashMap(jsonObject);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }

        try {
            trackEvent(analyticsType, eventToken, parameters);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Looks up the provider by the lowercased type; an unregistered type is silently ignored.
     */
    private void trackEvent(String analyticsType, String eventToken, HashMap<String, Object> parameters) {
        if(null == analyticsType || analyticsType.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }
            return;
        }

        if(null == eventToken || eventToken.isEmpty()) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        try {
            String type = analyticsType.toLowerCase();

            AnalyticsBase analytics = mAnalytics.get(type);
            if(null != analytics) {
                analytics.trackEvent(eventToken, parameters);
            }
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Walks every enum entry, not only registered providers, so a provider receives the intent
     * even if init was never called for it.
     */
    public void onReceive(Context context,Intent intent) {
        for (AnalyticsType analyticsType : AnalyticsType.values()) {
            String name = analyticsType.getName();
            String clazzName = analyticsType.getClazzName();

            try {
                // A provider class that cannot be found or built throws into the outer catch, and
                // the loop moves on to the next type.
                Class<?> cls = Class.forName("com.weltara.sdk.analytics." + name + "." + clazzName);

                Object instance = null;

                Method getInstanceMethod = cls.getDeclaredMethod("getInstance");
                if(getInstanceMethod != null) {
                    instance = getInstanceMethod.invoke(cls);
                }

                if(instance == null) {
                    instance = cls.newInstance();
                }

                // onReceive is optional per provider; its absence is caught and logged in debug
                // mode.
                try {
                    Method onReceiveMethod = cls.getMethod("onReceive", Context.class,Intent.class);
                    if(onReceiveMethod != null) {
                        onReceiveMethod.invoke(instance, context, intent);
                    }
                } catch (Throwable t) {
                    if(mDebug) {
                        Log.e(TAG, "onReceive, Throwable: " + t.toString());
                    }
                }
            } catch (Throwable t) {
                if(mDebug) {
                    Log.e(TAG, "onReceive, Throwable: " + t.toString());
                }
            }
        }
    }

    /**
     * true maps to pause, false to resume.
     */
    public void onApplicationPause(boolean isPause) {
        if(isPause) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Only calls destroy on each provider; entries stay in mAnalytics, so isAvailable still
     * reports them afterwards.
     */
    public void onApplicationQuit() {
        destroy();
    }

    /**
     * Calls resume on each registered provider in map order; an exception from one provider stops
     * the loop and propagates to the caller.
     */
    public void resume() {
        if(null == mAnalytics) {
            return;
        }

        for (AnalyticsBase analytics : mAnalytics.values()) {
            if (null != analytics) {
                analytics.resume();
            }
        }
    }

    /**
     * Same pattern as resume: no per-provider catch, so one throwing provider stops the rest.
     */
    public void pause() {
        if(null == mAnalytics) {
            return;
        }

        for (AnalyticsBase analytics : mAnalytics.values()) {
            if (null != analytics) {
                analytics.pause();
            }
        }
    }

    /**
     * Same iteration as pause; a throwing provider ends the loop.
     */
    public void destroy() { 
        if(null == mAnalytics) {
            return;
        }

        for (AnalyticsBase analytics : mAnalytics.values()) {
            if (null != analytics) {
                analytics.destroy();
            }
        }
    }

    /**
     * Builds the shared bridge once; each callback defaults empty parameters to "{}", notifies
     * every app listener with per-listener error isolation, then forwards to native code.
     */
    private void initListener() {
        if(null == mAnalyticsListener) {
            mAnalyticsListener = new IAnalyticsListener() {
                @Override
                public void onSessionTrackingSucceeded(AnalyticsType analyticsType, String parameters) {
                    if(null == parameters || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    // Iterates by index over the live list, so listeners added or removed from
                    // another thread during dispatch can be skipped or raise an error.
                    if(mAnalyticsListeners != null) {
                        for(int i=0; i<mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingSucceeded(analyticsType, parameters);
                            } catch (Throwable t) {
                                if(mDebug) {
                                    Log.e(TAG, "onSessionTrackingSucceeded, Throwable: " + t.toString());
                                }
                            }
                        }
                    }

                    // Native code receives the provider's type name and the callback's method name
                    // as plain strings, for example "adjust" and "onSessionTrackingSucceeded".
                    nativeOnEvent(analyticsType.getName(), "onSessionTrackingSucceeded", parameters);
                }

                @Override
                public void onSessionTrackingFailed(AnalyticsType analyticsType, String parameters) {
                    if(null == parameters || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if(mAnalyticsListeners != null) {
                        for(int i=0; i<mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingFailed(analyticsType, parameters);
                            } catch (Throwable t) {
                                if(mDebug) {
                                    Log.e(TAG, "onSessionTrackingFailed, Throwable: " + t.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(analyticsType.getName(), "onSessionTrackingFailed", parameters);
                }

                @Override
                public void onEventTrackingSucceeded(AnalyticsType analyticsType, String parameters) {
                    if(null == parameters || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if(mAnalyticsListeners != null) {
                        for(int i=0; i<mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingSucceeded(analyticsType, parameters);
                            } catch (Throwable t) {
                                if(mDebug) {
                                    Log.e(TAG, "onEventTrackingSucceeded, Throwable: " + t.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(analyticsType.getName(), "onEventTrackingSucceeded", parameters);
                }

                @Override
                public void onEventTrackingFailed(AnalyticsType analyticsType, String parameters) {
                    if(null == parameters || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if(mAnalyticsListeners != null) {
                        for(int i=0; i<mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingFailed(analyticsType, parameters);
                            } catch (Throwable t) {
                                if(mDebug) {
                                    Log.e(TAG, "onEventTrackingFailed, Throwable: " + t.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(analyticsType.getName(), "onEventTrackingFailed", parameters);
                }

                @Override
                public void onAttributionChanged(AnalyticsType analyticsType, String parameters) {
                    if(null == parameters || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if(mAnalyticsListeners != null) {
                        for(int i=0; i<mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onAttributionChanged(analyticsType, parameters);
                            } catch (Throwable t) {
                                if(mDebug) {
                                    Log.e(TAG, "onAttributionChanged, Throwable: " + t.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(analyticsType.getName(), "onAttributionChanged", parameters);
                }
            };
        }
    }

    /**
     * Filters and normalises callbacks before they cross into native code; disabled forwarding or
     * an empty type or callback name drops the event.
     */
    private void nativeOnEvent(String analyticsType,String callbackName, String parameters) {
        if(mDebug) {
            Log.d(TAG, "nativeOnEvent, mIsNativeListen :" + mIsNativeListen + ", analyticsType: " + analyticsType + ", callbackName: " + callbackName + ", parameters: " + parameters);
        }

        if (!mIsNativeListen ||
                null == analyticsType || analyticsType.isEmpty() ||
                null == callbackName || callbackName.isEmpty()) {
            return;
        }

        // Native code always receives a JSON string, never null or empty.
        if(null == parameters || parameters.isEmpty()) {
            parameters = "{}";
        }

        try {
            nativeOnEventCallback(analyticsType, callbackName, parameters);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "nativeOnEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Implemented in the library loaded by the constructor; callable only after that load
     * succeeded.
     */
    private static native void nativeTrackEvent(String eventName, String parametersJsonStr);
    /**
     * Receives provider callbacks routed through nativeOnEvent only while native listening is
     * enabled.
     */
    private static native void nativeOnEventCallback(String analyticsType,String callbackName, String parameters);
}

/*
 * Registers customer-service integrations by name and forwards show requests to them. Each
 * integration is loaded by reflection from a CustomerServiceType, given the debug flag,
 * initialized with the stored activity and a parameter map, and kept in mSDKs under its lower-case
 * name. Parameters come either from a JSON string the caller passes or, when the type or
 * parameters are missing, from the CustomerService_Config section of the app_config.json asset.
 * setActivity has to be called before any init path, because both the asset read and each
 * integration's init use mActivity.
 */
package com.weltara.sdk.customerservice;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceManager {
    private final String TAG = "CustomerServiceManager";

    private boolean mDebug = false;
    private Activity mActivity = null;
    /**
     * Keyed by CustomerServiceType.getName(); an entry is added only after the integration's init
     * call returned without throwing.
     */
    private Map<String, CustomerServiceBase> mSDKs = null;

    /**
     * Set once a pass over the local config ran to the end without stopping at a requested type;
     * later local-config calls then answer from mSDKs without reading the asset again.
     */
    private boolean mIsLocalAllInited = false;

    private static CustomerServiceManager mInstance = null;

    private CustomerServiceManager() {
        mSDKs = new HashMap<String, CustomerServiceBase>();
    }

    public static CustomerServiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new CustomerServiceManager();
        }

        return mInstance;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    private static native int nativeInit(String appId, String channelId);

    /**
     * A null or empty id or channel falls back to initializing every type named in local config.
     * Otherwise a native result of 0 means success; any other code, or a library that fails to
     * load, gives false, and nothing is added to mSDKs on this path.
     */
    public boolean initWith(String appId, String channelId) {
        if (null == appId || appId.isEmpty() || null == channelId || channelId.isEmpty()) {
            return this.initWithLocalConfig("");
        }

        try {
            System.loadLibrary("MufCustomerService");
            int code = nativeInit(appId, channelId);
            if (code == 0)
                return true;
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "initWith, Throwable: " + tr.toString());
            }
        }

        return false;
    }

    public boolean init(String sdkType, String parameters) {
        if (null == sdkType || sdkType.isEmpty()) {
            if (mDebug) {
                Log.d(TAG, "init, sdk type is null or empty, try to init with local config");
            }
            return this.initWithLocalConfig("");
        }

        if (null == parameters || parameters.isEmpty()) {
            if (mDebug) {
                Log.d(TAG, "init, parameters is null or empty, try to init with local config");
            }

            // The lower-cased type is passed so that the local-config loop can stop as soon as it
            // reaches that type.
            return this.initWithLocalConfig(sdkType.toLowerCase());
        }

        try {
            // The enum constant must be spelled exactly as the lower-cased input; an unknown name
            // or invalid JSON throws and is turned into false below.
            CustomerServiceType type = Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase());
            return this.init(type, JsonUtil.jsonToHashMap(new JSONObject(parameters)));
        } catch (Throwable tr) {
            if (mDebug) {
                Log.w(TAG, "init, Throwable: " + tr.toString());
            }
        }

        return false;
    }

    /**
     * A name that is already registered returns true without running init again. The class is
     * resolved as com.weltara.sdk.customerservice.<name>.<class name>; for example, name "elva" with
     * class "Elva" gives com.weltara.sdk.customerservice.elva.Elva.
     */
    public boolean init(CustomerServiceType sdkType, HashMap<String, Object> parameters) {
        if (null == parameters) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null");
            }

            return false;
        }

        String sdkName = sdkType.getName();
        if (mSDKs.containsKey(sdkName)) {
            return true;
        }

        String clazzName = sdkType.getClazzName();

        try {
            Class<?> clazz = Class.forName("com.weltara.sdk.customerservice." + sdkName + "." + clazzName);

            Object customerServiceSDK = null;

            // The target class must declare a getInstance method; getDeclaredMethod throws if it
            // is absent, so the newInstance fallback runs only when getInstance returns null.
            Method method_getInstance = clazz.getDeclaredMethod("getInstance");
            if (null != method_getInstance) {
                customerServiceSDK = method_getInstance.invoke(clazz);
            }

            if (null == customerServiceSDK) {
                customerServiceSDK = clazz.newInstance();
            }

            // getMethod also finds a public setDebug that the class inherits, so integrations need
            // not declare it themselves.
            Method method_setDebug = clazz.getMethod("setDebug", boolean.class);
            if (null != method_setDebug) {
                method_setDebug.invoke(customerServiceSDK, Boolean.valueOf(mDebug));
            }

            Method method_init = clazz.getDeclaredMethod("init", Activity.class,
                    HashMap.class);

            // The value that init returns is not checked; the instance is registered as soon as
            // the call completes without throwing.
            method_init.invoke(customerServiceSDK, mActivity, parameters);

            // If the object is not a CustomerServiceBase the cast throws, the catch returns false,
            // and nothing is registered.
            mSDKs.put(sdkName, (CustomerServiceBase)customerServiceSDK);

            return true;
        } catch (Throwable tr) {
            if (mDebug) {
                Log.w(TAG, "init, can not init: " + sdkName + ", from " + clazzName + ", Throwable: " + tr.toString());
            }
        }

        return false;
    }

    public boolean isAvailable(String sdkType) {
        if (null == sdkType || sdkType.isEmpty()) {
            return false;
        }

        // The lookup lower-cases the name to match how keys are stored, so "Elva" finds an entry
        // stored as "elva".
        return mSDKs.containsKey(sdkType.toLowerCase()) ? true : false;
    }

    public boolean isAvailable(CustomerServiceType sdkType) {
        return this.isAvailable(sdkType.getName());
    }

    public boolean show(String sdkType, String info) {
        return this.show(mActivity, sdkType, info);
    }

    public boolean show(Activity activity, String sdkType, String info) {
        try {
            // A null type or info, an unknown type name or invalid JSON all throw inside the try,
            // so this overload returns false.
            return this.show(activity, Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase()),
                    JsonUtil.jsonToHashMap(new JSONObject(info)));
        } catch (Throwable tr) {
            if (mDebug) {
                Log.w(TAG, "show, Throwable: " + tr.toString());
            }
        }

        return false;
    }

    public boolean show(CustomerServiceType sdkType, HashMap<String, Object> info) {
        return this.show(mActivity, sdkType, info);
    }

    public boolean show(Activity activity, CustomerServiceType sdkType, HashMap<String, Object> info) {
        String sdkName = sdkType.getName();
        try {
            // A type that was never registered gives false; show does not try to initialize it.
            CustomerServiceBase customerServiceSDK = mSDKs.get(sdkName);
            if (null != customerServiceSDK) {
                return customerServiceSDK.show(activity, info);
            }
        } catch (Throwable tr) {
            if (mDebug) {
                Log.w(TAG, "show, Throwable: " + tr.toString());
            }
        }

        return false;
    }

    private boolean initWithLocalConfig(String sdkType) {
        String sdk = null == sdkType ? "" : sdkType.toLowerCase();
        // A named type that is already registered short-circuits without reading the asset.
        if ((!sdk.isEmpty()) && mSDKs.containsKey(sdk)) {
            return true;
        }

        // After a full pass the answer is only whether anything is registered at all, even when
        // the named type is not among the entries.
        if (mIsLocalAllInited) {
            return mSDKs.isEmpty() ? false : true;
        }

        InputStream input = null;
        ByteArrayOutputStream output = null;
        boolean found = false;

        try {
            input = mActivity.getResources().getAssets().open("app_config.json");
            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();

            String contentString = new String(output.toByteArray(), "UTF-8");

            JSONObject jConfig = new JSONObject(contentString);

            // getJSONObject throws when the section is missing; the outer catch handles it and
            // mIsLocalAllInited stays false, so the next call reads the asset again.
            JSONObject jCustomerConfig = jConfig.getJSONObject("CustomerService_Config");
            if (null != jCustomerConfig) {
                Iterator<String> iterator = jCustomerConfig.keys();
                while (iterator.hasNext()) {
                    try {
                        String cs = iterator.next().toString();
                        if ((null == cs) || cs.isEmpty()) {
                            continue;
                        }

                        JSONObject csInfo = jCustomerConfig.getJSONObject(cs);
                        // An entry without an "Android" object throws here and is skipped by the
                        // inner catch; the loop moves on to the next key, and that entry is never
                        // counted as found.
                        JSONObject platformConfig = csInfo.getJSONObject("Android");

                        String csItem = cs.toLowerCase();
                        if (null != platformConfig) {
                            CustomerServiceType type = Enum.valueOf(CustomerServiceType.class, csItem);
                            init(type, JsonUtil.jsonToHashMap(platformConfig));
                        }

                        // The loop stops at the requested type, so keys after it are left
                        // uninitialized. For example, with entries elva then another type and a
                        // request for "elva", only elva is initialized and mIsLocalAllInited stays
                        // false.
                        if (csItem.contentEquals(sdk)) {
                            found = true;
                            break;
                        }
                    } catch (Throwable tr) {
                        if (mDebug) {
                            Log.w(TAG, "initWithLocalConfig, init, Throwable: " + tr.toString());
                        }
                    }
                }

                if (!found) {
                    mIsLocalAllInited = true;
                }
            }
        } catch (Throwable tr) {
            if (mDebug) {
                Log.w(TAG, "initWithLocalConfig, Throwable: " + tr.toString());
            }
        }

        // Both streams are closed after success or failure, and errors while closing are ignored.
        if (null != output) {
            try {
                output.close();
            } catch (Throwable tr) {

            }
        }

        if (null != input) {
            try {
                input.close();
            } catch (Throwable tr) {
            }
        }

        // The type was reached in the config, but its init may have failed, so the answer comes
        // from mSDKs rather than from found alone.
        if (found) {
            return mSDKs.containsKey(sdk);
        }

        if (mIsLocalAllInited) {
            return mSDKs.isEmpty() ? false : true;
        }

        // Reached when the asset or its section could not be read, so nothing was completed.
        return false;
    }
}

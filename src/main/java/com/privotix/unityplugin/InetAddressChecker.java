/*
 * Checks on a background thread whether the host in a URL-like address can be reached, and reports
 * the outcome once. It first tries InetAddress.isReachable. If that fails, and a network is active
 * and connected, it falls back to an HTTP request that counts only status 200. OnCheckResult
 * delivers the result to a Java callback if one is set; otherwise it sends a JSON message to the
 * configured Unity object. The setters must be called before check(). While a check is running,
 * further calls to check() do nothing.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltara.sdk.Utile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InetAddressChecker {

    private static final String TAG = "InetAddressChecker";

    private Context mContext = null;
    private String mAddress = null;
    /**
     * Timeout in milliseconds, capped at 4500 by the constructor; each probe gets half, so 4500
     * gives 2250 ms for isReachable and 2250 ms to connect over HTTP.
     */
    private int mTimeout = 4500;
    private InetAddress mInetAddress = null;
    private Thread mThread = null;
    private String mGameObjectName = "";
    private String mGameObjectMethodName = "";

    public void SetUnityGameObjectName(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    public void SetUnityGameObjectMethodName(String methodName) {
        mGameObjectMethodName = methodName;
    }

    public void SetJavaCallback(InetAddressCheckerCallback callback)
    {
        // A null callback is ignored, so any callback set earlier stays.
        if(callback != null)
            mInetAddressCheckerCallback = callback;
    }

    public interface InetAddressCheckerCallback {
        void onNotify(boolean isReachable);
    }

    /**
     * Cleared after it is notified once, so a later check reports to Unity unless a new callback
     * is set.
     */
    private InetAddressCheckerCallback mInetAddressCheckerCallback = null;

    public InetAddressChecker(Context _context, String _address, int _timeout) {
        mContext = _context;
        mAddress = _address;
        mTimeout = _timeout;

        // Only the upper bound is clamped; a negative value makes isReachable throw, and the check
        // then reports failure.
        if (mTimeout > 4500) {
            mTimeout = 4500;
        }
    }

    public void check() {
        // A null or empty address returns with no callback and no Unity message.
        if (mAddress == null || mAddress.isEmpty()) {
            return;
        }

        // mThread is non-null while a check runs, so a second call during that time starts nothing
        // and is never notified.
        if (mThread == null) {
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "check, setThreadPriority Throwable: " + e.toString());
                        }
                    }
                    try {
                        String addr = mAddress.replace("http://", "");
                        addr = addr.replace("https://", "");
                        // Only the host is looked up: "host/path" keeps "host".
                        if (addr.indexOf('/') >= 0) {
                            addr = addr.substring(0, addr.indexOf('/'));
                        }
                        // "host:port" keeps "host"; an IPv6 literal, with several ':', stays whole.
                        if (addr.indexOf(':') >= 0 && addr.indexOf(':') == addr.lastIndexOf(':')) {
                            addr = addr.substring(0, addr.indexOf(':'));
                        }
                        // A name that cannot be resolved throws here, and the outer catch reports
                        // failure with the exception text.
                        mInetAddress = InetAddress.getByName(addr);
                        String msg = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";
                        boolean result = mInetAddress.isReachable(mTimeout / 2);
                        if (!result) {
                            // The HTTP fallback uses the full original address, not the stripped
                            // host.
                            result = isOnline();
                        }
                        if (result) {
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "check: " + msg + ", Reachable: " + result);
                            }
                        } else {
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "check: " + msg + ", Reachable: " + result);
                            }
                        }
                        // The first argument means the check finished without throwing; whether
                        // the host was reachable is passed separately.
                        OnCheckResult(true, "", result);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "check, address: " + mAddress + ", Throwable: " + e.toString());
                        }
                        OnCheckResult(false, e.toString(), false);
                    }
                    // Cleared on both paths so that a later check() can start a new thread.
                    mThread = null;
                }  // end run()
            }
            ;
            mThread.setName("InetAddressChecker");
            mThread.start();
        }
    }

    /**
     * Returns true only when an active network is connected and a GET on mAddress answers HTTP
     * 200. Any other status, any exception or no network gives false.
     */
    boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.isConnected()) {
                    URL url = null;
                    try {
                        // The address must carry a scheme here; "example.com" alone is malformed
                        // and gives false.
                        url = new URL(mAddress);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(mTimeout / 2);
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "isOnline, address: " + mAddress + ", responseCode: " + responseCode);
                        }
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            urlConnection.disconnect();
                            return true;
                        }
                        urlConnection.disconnect();
                    } catch (MalformedURLException e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                        }
                    } catch (IOException e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                        }
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "isOnline, address: " + mAddress + ", Throwable: " + e.toString());
            }
        }

        return false;
    }

    /**
     * Host fields are added only once a lookup has succeeded. With a callback, only isReachable is
     * passed on. Otherwise the JSON holds string values, such as "result":"true", "errorMsg":"",
     * "isReachable":"false", plus the host fields, with keys in no fixed order.
     */
    void OnCheckResult(boolean result, String error, boolean isReachable) {
        Map<String, Object> params = new HashMap<>();
        if (mInetAddress != null) {
            try {
                params.put("hostAddress", mInetAddress.getHostAddress());
                params.put("hostName", mInetAddress.getHostName());
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", ad, Throwable: " + e.toString());
                }
            }
        }

        if (mInetAddressCheckerCallback != null)
        {
            mInetAddressCheckerCallback.onNotify(isReachable);
            // The callback is one-shot; see the field above.
            mInetAddressCheckerCallback = null;
        }
        else
        {
            String sResult = "false";
            if (result) {
                sResult = "true";
            }
            try {
                params.put("result", sResult);
                params.put("errorMsg", error);
                params.put("isReachable", isReachable ? "true" : "false");
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", result, Throwable: " + e.toString());
                }
            }

            String msg = "";
            try {
                JSONObject jsonObj = new JSONObject(params);
                msg = jsonObj.toString();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", json, Throwable: " + e.toString());
                }
            }

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "OnCheckResult, address: " + mAddress + ", msg: " + msg);
            }

            // Without both Unity names the result is only logged and then dropped.
            if (mGameObjectName != null && !mGameObjectName.isEmpty()
                    && mGameObjectMethodName != null && !mGameObjectMethodName.isEmpty()) {
                UnityHelper.SafeUnitySendMessage(mGameObjectName, mGameObjectMethodName, msg);
            }
        }
    }

}  // public class InetAddressChecker

/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): connect()
 * answers on the main looper, connected when the Play services package is installed, otherwise
 * failed with the availability code.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called here, since nothing suspends the connection.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API is dropped here; the real builder records it and connects to it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public Context getContext() {
        return mBuilder.mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
                if (code == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mBuilder.mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mBuilder.mFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(code));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        mConnecting = false;
    }
}

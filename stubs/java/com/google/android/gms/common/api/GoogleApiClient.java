package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient, named as MMM calls it: d() is isConnected,
 * b() connects (the callbacks hear onConnected on the main thread), c() disconnects. The Builder
 * takes the APIs and callbacks with a(...) and builds with b().
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public boolean d() {
        return connected;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connected) {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void c() {
        connected = false;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder a(Api api) {
            return this;
        }

        public Builder a(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder a(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient(callbacks);
        }
    }
}

// Stand-in for Play services' GoogleApiClient: connects at once, serves every API.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public void registerConnectionCallbacks(ConnectionCallbacks connectionCallbacks) { callbacks.add(connectionCallbacks); }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    /**
     * Calls onConnected at once, on the calling thread with a null hint, unlike Play services,
     * where connect returns before the connection is made.
     */
    public void connect() {
        for (ConnectionCallbacks connectionCallbacks : callbacks) connectionCallbacks.onConnected(null);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) { return this; }
        public Builder addScope(Scope scope) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}

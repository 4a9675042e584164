// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds, onConnected posted on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context contexto;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> alDesconectar = new ArrayList<>();
    private boolean conectando, conectado;

    private GoogleApiClient(Context contexto, List<ConnectionCallbacks> callbacks) {
        this.contexto = contexto;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (conectado || conectando) return;
        conectando = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (conectando) {
                    conectando = false;
                    conectado = true;
                    for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
                }
            }
        });
    }

    // Disconnecting also ends the location updates asked through this client.
    public void disconnect() {
        conectando = false;
        conectado = false;
        for (Runnable r : alDesconectar) r.run();
        alDesconectar.clear();
    }

    public boolean isConnected() {
        return conectado;
    }

    public Context getContexto() {
        return contexto;
    }

    public void alDesconectar(Runnable accion) {
        alDesconectar.add(accion);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context contexto;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private boolean autoConectar;

        public Builder(Context contexto) {
            this.contexto = contexto;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The listener is dropped. Connecting never fails here, so no listener is ever called.
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addApi(Api api, Object opciones) {
            return this;
        }

        // An auto-managed client connects as soon as it is built.
        public Builder enableAutoManage(FragmentActivity actividad, OnConnectionFailedListener listener) {
            // Unlike the library, nothing ties this client to the activity's start and stop, so it
            // is never disconnected automatically.
            autoConectar = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient cliente = new GoogleApiClient(contexto, callbacks);
            if (autoConectar) cliente.connect();
            return cliente;
        }
    }
}

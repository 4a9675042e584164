// Stand-in for Google Play services' Task: its listeners are called when it is completed.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean completa, exito;

    /**
     * The activity is ignored; Play services drops the listener when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity actividad, OnCompleteListener<TResult> listener) {
        if (completa) listener.onComplete(this);
        else listeners.add(listener);
        return this;
    }

    public boolean isSuccessful() {
        return exito;
    }

    public void completar(boolean exito) {
        this.completa = true;
        this.exito = exito;
        for (OnCompleteListener<TResult> listener : listeners) listener.onComplete(this);
    }
}

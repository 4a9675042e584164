// Stand-in for Firebase Auth: signing in with a credential completes on the main looper with that credential's user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    private static final FirebaseAuth instancia = new FirebaseAuth();
    private FirebaseUser usuario;

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    public FirebaseUser getCurrentUser() {
        return usuario;
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credencial) {
        final Task<AuthResult> tarea = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (credencial.usuario != null) usuario = credencial.usuario;
                tarea.completar(credencial.usuario != null);
            }
        });
        return tarea;
    }
}

// Stand-in for Firebase Auth's GoogleAuthProvider: the credential of the Google account read with that id token (uid made from its email).
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.UUID;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        GoogleSignInAccount cuenta = GoogleSignInAccount.buscar(idToken);
        if (cuenta == null) return new AuthCredential(null);
        String uid = UUID.nameUUIDFromBytes(String.valueOf(cuenta.getEmail()).getBytes()).toString();
        return new AuthCredential(new FirebaseUser(cuenta.getDisplayName(), cuenta.getEmail(), cuenta.getPhotoUrl(), uid));
    }
}

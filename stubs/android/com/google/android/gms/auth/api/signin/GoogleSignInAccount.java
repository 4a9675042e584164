// Stand-in for Google Sign-In's account; accounts read are kept by id token so Firebase can sign in their user.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInAccount {

    private static final Map<String, GoogleSignInAccount> cuentas = new HashMap<>();

    private final String displayName;
    private final String email;
    private final String photoUrl;
    private final String idToken;

    GoogleSignInAccount(String displayName, String email, String photoUrl, String idToken) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        // Unlike the SDK, each account is kept by id token for buscar. A repeated token replaces
        // the older account.
        cuentas.put(idToken, this);
    }

    public static GoogleSignInAccount buscar(String idToken) {
        return cuentas.get(idToken);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }

    public String getIdToken() {
        return idToken;
    }
}

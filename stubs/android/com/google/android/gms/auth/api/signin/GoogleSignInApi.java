// Stand-in for Google Sign-In: no screen; the result Intent carries the account in extras "displayName", "email", "photoUrl", "idToken" (no "idToken": no account).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient cliente) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("idToken") == null) return new GoogleSignInResult(null);
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"), data.getStringExtra("email"),
                data.getStringExtra("photoUrl"), data.getStringExtra("idToken")));
    }
}

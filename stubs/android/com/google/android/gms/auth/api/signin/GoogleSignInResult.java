// Stand-in for Google Sign-In's result: a success when it holds an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount cuenta;

    GoogleSignInResult(GoogleSignInAccount cuenta) {
        this.cuenta = cuenta;
    }

    public boolean isSuccess() {
        return cuenta != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return cuenta;
    }
}

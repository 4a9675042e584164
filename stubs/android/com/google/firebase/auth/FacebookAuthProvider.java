// Stand-in for Firebase Auth's FacebookAuthProvider (signs in no one).
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String token) {
        return new AuthCredential(null);
    }
}

// Stand-in for Firebase Auth's AuthCredential: the user it signs in, or none.
package com.google.firebase.auth;

public class AuthCredential {

    final FirebaseUser usuario;

    AuthCredential(FirebaseUser usuario) {
        this.usuario = usuario;
    }
}

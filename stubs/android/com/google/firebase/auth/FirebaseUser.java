// Stand-in for Firebase Auth's FirebaseUser.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Holds a user's name, email, photo and uid, fixed at construction.
 */
public class FirebaseUser {

    private final String displayName;
    private final String email;
    private final Uri photoUrl;
    private final String uid;

    FirebaseUser(String displayName, String email, Uri photoUrl, String uid) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getUid() {
        return uid;
    }
}

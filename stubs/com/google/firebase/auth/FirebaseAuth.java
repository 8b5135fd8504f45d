// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that is not
// served here. Only the members the built code calls. Nobody is signed in until the app's own sign-in asks.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    @Nullable
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null when nobody is signed in. */
    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}

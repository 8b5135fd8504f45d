// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that is not
// served here. Only the members the built code calls. Nobody is signed in until the app's own sign-in asks
// (signInLocalUser, in place of the provider's sign-in screens); the user then stays signed in, in memory,
// until signOut. No credentials, no network.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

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

    /**
     * Signs in the local user with this e-mail and name. The uid is derived from the e-mail (28 hex digits of
     * its SHA-256, the length of a Firebase uid), so the same e-mail is the same user, with the same cloud data.
     */
    @NonNull
    public Task<FirebaseUser> signInLocalUser(@NonNull String email, @Nullable String displayName) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        if (address.isEmpty()) {
            return Tasks.forException(new FirebaseException("An e-mail address is needed to sign in."));
        }
        currentUser = new LocalUser(uidOf(address), address, displayName == null || displayName.trim().isEmpty()
                ? null : displayName.trim(), UUID.randomUUID().toString());
        return Tasks.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }

    private static String uidOf(String email) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user signed in on this device; the ID token is the one issued at sign-in. */
    private static class LocalUser extends FirebaseUser {
        private final String uid;
        private final String email;
        @Nullable
        private final String displayName;
        private final String idToken;

        LocalUser(String uid, String email, @Nullable String displayName, String idToken) {
            this.uid = uid;
            this.email = email;
            this.displayName = displayName;
            this.idToken = idToken;
        }

        @NonNull
        @Override
        public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
            return Tasks.forResult(new GetTokenResult(idToken));
        }

        @NonNull
        @Override
        public String getUid() {
            return uid;
        }

        @Nullable
        @Override
        public String getEmail() {
            return email;
        }

        @Nullable
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}

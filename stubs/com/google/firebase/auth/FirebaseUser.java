// Stand-in for Firebase Authentication's user (com.google.firebase:firebase-auth, not served here).
// Only the members the built code calls.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    /** The user's ID token, as the sign-in service issued it. */
    @NonNull
    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);

    @NonNull
    public abstract String getUid();

    @Nullable
    public abstract String getEmail();

    @Nullable
    public abstract String getDisplayName();
}

// Stand-in for Firebase Authentication's token result (com.google.firebase:firebase-auth, not served here).
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GetTokenResult {

    @Nullable
    private final String token;

    public GetTokenResult(@Nullable String token) {
        this.token = token;
    }

    @Nullable
    public String getToken() {
        return token;
    }
}

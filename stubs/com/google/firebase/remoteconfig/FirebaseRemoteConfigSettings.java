// Stand-in for Firebase Remote Config's settings (com.google.firebase:firebase-config, not served here).
// Only the members the built code calls. The settings only pace fetches from the server, which is not reached
// here, so they hold nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}

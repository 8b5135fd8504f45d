// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose server is not reached here.
// Only the members the built code calls. It serves the in-app defaults it is given; a fetch has no server to
// reach, so it completes at once and activates nothing new. Values are read as the real library reads them.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The settings only pace fetches from the server, which is not reached here. */
    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Replaces the in-app defaults; each value is kept as its string form. */
    @NonNull
    public synchronized Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object value = entry.getValue();
            values.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
        }
        return Tasks.forResult(null);
    }

    /** No server answers here: nothing is fetched, so no new values are activated (result false). */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    @NonNull
    public synchronized String getString(@NonNull String key) {
        String value = values.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(@NonNull String key) {
        String value = values.get(key);
        if (value != null && TRUE_REGEX.matcher(value).matches()) {
            return true;
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public synchronized long getLong(@NonNull String key) {
        String value = values.get(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                // not a number: the static default, as the real library answers
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }
}

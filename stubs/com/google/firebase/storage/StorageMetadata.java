// Stand-in for Firebase Storage's object metadata (com.google.firebase:firebase-storage, not served here): the
// object's size and its custom metadata, kept as JSON in the file beside the object.
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This stub keeps only the size and custom metadata, while Firebase metadata also carries content
 * type, timestamps and other fields.
 */
public class StorageMetadata {

    final Map<String, String> customMetadata = new TreeMap<>();
    private long sizeBytes;

    @Nullable
    public String getCustomMetadata(@NonNull String key) {
        return customMetadata.get(key);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    static StorageMetadata read(File file, long sizeBytes) throws IOException, JSONException {
        StorageMetadata metadata = new StorageMetadata();
        metadata.sizeBytes = sizeBytes;
        if (file.isFile()) {
            JSONObject custom = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metadata.customMetadata.put(key, custom.getString(key));
            }
        }
        return metadata;
    }

    void write(File file) throws IOException {
        Files.write(file.toPath(), new JSONObject(customMetadata).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        @NonNull
        public Builder setCustomMetadata(@NonNull String key, @Nullable String value) {
            metadata.customMetadata.put(key, value);
            return this;
        }

        @NonNull
        public StorageMetadata build() {
            return metadata;
        }
    }
}

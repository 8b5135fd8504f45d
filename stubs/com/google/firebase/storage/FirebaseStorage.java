// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), whose server is not reached here.
// Only the members the code calls. Each bucket is a folder on this machine: <dir>/storage/<bucket>/, where <dir>
// is the system property firebase.local.dir (default: <java.io.tmpdir>/firebase-local), read at each getInstance.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {

    private static final String DEFAULT_BUCKET = "default";

    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** The app's default bucket. */
    @NonNull
    public static FirebaseStorage getInstance() {
        return getInstance("gs://" + DEFAULT_BUCKET);
    }

    /** The bucket a gs:// address names. */
    @NonNull
    public static FirebaseStorage getInstance(@NonNull String url) {
        String bucket = url.startsWith("gs://") ? url.substring(5) : url;
        String dir = System.getProperty("firebase.local.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-local").getPath());
        return new FirebaseStorage(new File(new File(dir, "storage"), bucket));
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    @NonNull
    public StorageReference getReference(@NonNull String location) {
        return getReference().child(location);
    }
}

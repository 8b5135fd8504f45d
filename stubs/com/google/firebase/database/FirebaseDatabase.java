// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), whose server is not reached
// here. Only the members the code calls. The database is one JSON tree in a file on this machine:
// <dir>/database/default.json, where <dir> is the system property firebase.local.dir (default:
// <java.io.tmpdir>/firebase-local), read at each getInstance. A missing file is an empty database.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseDatabase {

    final File file;

    private FirebaseDatabase(File file) {
        this.file = file;
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        String dir = System.getProperty("firebase.local.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-local").getPath());
        return new FirebaseDatabase(new File(new File(dir, "database"), "default.json"));
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}

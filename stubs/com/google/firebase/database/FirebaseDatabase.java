// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), whose server is not reached
// here. Only the members the code calls. The database is one JSON tree in a file on this machine:
// <dir>/database/default.json, where <dir> is the system property firebase.local.dir (default:
// <java.io.tmpdir>/firebase-local). A missing file is an empty database.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final File file;

    private FirebaseDatabase(File file) {
        this.file = file;
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.local.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firebase-local").getPath());
            instance = new FirebaseDatabase(new File(new File(dir, "database"), "default.json"));
        }
        return instance;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}

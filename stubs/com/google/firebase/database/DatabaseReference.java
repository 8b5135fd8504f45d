// Stand-in for the Firebase Realtime Database's reference (com.google.firebase:firebase-database, not served
// here): a path in the JSON tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        String joined = path.isEmpty() ? pathString : path + "/" + pathString;
        return new DatabaseReference(database, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }
}

// Stand-in for the Firebase Realtime Database's query (com.google.firebase:firebase-database, not served here):
// the children of a path, filtered to those whose child <orderBy> equals a value, read from the JSON file.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class Query {

    final FirebaseDatabase database;
    final String path;
    @Nullable
    private final String orderByChild;
    @Nullable
    private final String equalTo;

    Query(FirebaseDatabase database, String path, @Nullable String orderByChild, @Nullable String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        return new Query(database, this.path, path, equalTo);
    }

    @NonNull
    public Query equalTo(@Nullable String value) {
        return new Query(database, path, orderByChild, value);
    }

    /** Reads the data at the path once. */
    @NonNull
    public Task<DataSnapshot> get() {
        try {
            Object node = database.file.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(database.file.toPath()), StandardCharsets.UTF_8)) : null;
            for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
            }
            // Matches are not ordered by the child's value, as Firebase orders them; getChildren
            // returns them in key order.
            if (orderByChild != null && node instanceof JSONObject) {
                JSONObject matches = new JSONObject();
                for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object child = ((JSONObject) node).get(key);
                    Object value = child instanceof JSONObject ? ((JSONObject) child).opt(orderByChild) : null;
                    // When equalTo is null, every child is kept; in Firebase, equalTo(null) keeps
                    // only the children that lack that child.
                    if (equalTo == null || equalTo.equals(value)) {
                        matches.put(key, child);
                    }
                }
                node = matches;
            }
            return Tasks.forResult(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}

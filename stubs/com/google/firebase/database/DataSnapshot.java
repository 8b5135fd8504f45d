// Stand-in for the Firebase Realtime Database's snapshot (com.google.firebase:firebase-database, not served
// here): a node of the JSON tree, children ordered by key.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DataSnapshot {

    private final String key;
    @Nullable
    private final Object node;

    DataSnapshot(String key, @Nullable Object node) {
        this.key = key;
        this.node = node == JSONObject.NULL ? null : node;
    }

    @Nullable
    public String getKey() {
        return key.isEmpty() ? null : key;
    }

    public long getChildrenCount() {
        return node instanceof JSONObject ? ((JSONObject) node).length() : 0;
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            // Keys are sorted as plain strings, so "10" comes before "2"; Firebase puts keys that
            // parse as 32-bit integers first, in numeric order.
            TreeSet<String> keys = new TreeSet<>();
            ((JSONObject) node).keys().forEachRemaining(keys::add);
            for (String childKey : keys) {
                children.add(child(childKey));
            }
        }
        return children;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object child = node;
        for (String segment : path.split("/")) {
            child = child instanceof JSONObject ? ((JSONObject) child).opt(segment) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), child);
    }

    /** The node as the library gives it: a String, Long, Double, Boolean, Map or List; null when absent. */
    @Nullable
    public Object getValue() {
        return toValue(node);
    }

    private static Object toValue(Object node) {
        if (node instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) node).keys().forEachRemaining(k -> map.put(k, toValue(((JSONObject) node).opt(k))));
            return map;
        }
        if (node instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) node).length(); i++) list.add(toValue(((JSONArray) node).opt(i)));
            return list;
        }
        if (node instanceof Integer) return ((Integer) node).longValue();
        if (node == JSONObject.NULL) return null;
        return node;
    }
}

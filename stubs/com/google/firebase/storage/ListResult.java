// Stand-in for Firebase Storage's listing (com.google.firebase:firebase-storage, not served here).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.util.List;

public class ListResult {

    private final List<StorageReference> prefixes;

    ListResult(List<StorageReference> prefixes) {
        this.prefixes = prefixes;
    }

    /** The folders under the listed path. */
    @NonNull
    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}

// Stand-in for Firebase Storage's progress callback (com.google.firebase:firebase-storage, not served here).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public interface OnProgressListener<ProgressT> {
    void onProgress(@NonNull ProgressT snapshot);
}

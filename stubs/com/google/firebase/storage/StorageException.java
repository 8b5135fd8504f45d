// Stand-in for Firebase Storage's error (com.google.firebase:firebase-storage, not served here); the codes are
// the library's.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

/**
 * This stub raises only not-found and unknown codes; Firebase also reports others, such as
 * unauthorized.
 */
public class StorageException extends FirebaseException {

    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;

    private StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    static StorageException objectNotFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
    }

    static StorageException fromException(Exception e) {
        return e instanceof StorageException ? (StorageException) e
                : new StorageException(ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e);
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for Firebase Storage's reference (com.google.firebase:firebase-storage, not served here): a path in a
// bucket folder. An object is the file at that path, its metadata the file beside it named <object>.metadata.json.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each call here reads or writes local files on the calling thread and has finished before its
 * task is returned, unlike Firebase, which transfers in the background.
 */
public class StorageReference {

    static final String METADATA_SUFFIX = ".metadata.json";

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    @NonNull
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    private File metadataFile() {
        return new File(storage.root, path + METADATA_SUFFIX);
    }

    /** Uploads the stream's bytes (and closes it); the object starts with no custom metadata. */
    @NonNull
    public UploadTask putStream(@NonNull InputStream stream) {
        File file = file();
        try (InputStream in = stream) {
            file.getParentFile().mkdirs();
            long size;
            try (OutputStream out = new FileOutputStream(file)) {
                size = in.transferTo(out);
            }
            new StorageMetadata.Builder().build().write(metadataFile());
            UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(size, size);
            return new UploadTask(Tasks.forResult(snapshot), snapshot);
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(StorageException.fromException(e)), null);
        }
    }

    /** Downloads the object into the file. */
    @NonNull
    public FileDownloadTask getFile(@NonNull File destination) {
        File file = file();
        if (!file.isFile()) {
            return new FileDownloadTask(Tasks.forException(StorageException.objectNotFound()), null);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destination)) {
            long size = in.transferTo(out);
            FileDownloadTask.TaskSnapshot snapshot = new FileDownloadTask.TaskSnapshot(size, size);
            return new FileDownloadTask(Tasks.forResult(snapshot), snapshot);
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(StorageException.fromException(e)), null);
        }
    }

    @NonNull
    public Task<StorageMetadata> getMetadata() {
        if (!file().isFile()) {
            return Tasks.forException(StorageException.objectNotFound());
        }
        try {
            return Tasks.forResult(StorageMetadata.read(metadataFile(), file().length()));
        } catch (Exception e) {
            return Tasks.forException(StorageException.fromException(e));
        }
    }

    /** Sets the given custom metadata on the object; keys it does not name keep their values. */
    @NonNull
    public Task<StorageMetadata> updateMetadata(@NonNull StorageMetadata metadata) {
        if (!file().isFile()) {
            return Tasks.forException(StorageException.objectNotFound());
        }
        try {
            StorageMetadata stored = StorageMetadata.read(metadataFile(), file().length());
            stored.customMetadata.putAll(metadata.customMetadata);
            stored.write(metadataFile());
            return Tasks.forResult(stored);
        } catch (Exception e) {
            return Tasks.forException(StorageException.fromException(e));
        }
    }

    /** The folders directly under this path, as prefixes. */
    @NonNull
    public Task<ListResult> listAll() {
        // This stub lists only folders, while Firebase's listAll also returns the objects as
        // items.
        List<StorageReference> prefixes = new ArrayList<>();
        File[] children = file().listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) prefixes.add(child(child.getName()));
            }
        }
        return Tasks.forResult(new ListResult(prefixes));
    }
}

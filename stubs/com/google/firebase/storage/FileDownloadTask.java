// Stand-in for Firebase Storage's download to a file (com.google.firebase:firebase-storage, not served here).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task, TaskSnapshot progress) {
        super(task, progress);
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }
}

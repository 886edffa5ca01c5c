// Stand-in for Firebase Storage's FileDownloadTask (firebase-storage).
package com.google.firebase.storage;

/**
 * Its only snapshot reports the whole file's size.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask() {
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long byteCount) {
            super(byteCount);
        }
    }
}

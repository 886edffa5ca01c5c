// Stand-in for Firebase Storage's UploadTask (firebase-storage).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask() {
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long byteCount) {
            super(byteCount);
        }
    }
}

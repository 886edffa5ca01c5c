// Stand-in for Firebase Storage's StorageReference (firebase-storage): an object is the file at its
// path under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects are files under a local root folder, read and written directly instead of through a
 * Firebase server.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(root, joined);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        task.start(() -> {
            File target = file();
            target.getParentFile().mkdirs();
            // The Uri's path is copied as a plain file, so content Uris fail here, unlike
            // Firebase.
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot(target.length());
        });
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        task.start(() -> {
            // A missing object fails with FileNotFoundException, not StorageException as in
            // Firebase.
            Files.copy(existingFile().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot(destinationFile.length());
        });
        return task;
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        // Only plain files become items; Firebase's prefixes for subfolders are dropped, and the
        // task is already complete on return.
        File[] files = file().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) items.add(child(f.getName()));
            }
        }
        TaskCompletionSource<ListResult> source = new TaskCompletionSource<>();
        source.setResult(new ListResult(items));
        return source.getTask();
    }

    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        try {
            source.setResult(new StorageMetadata(this, existingFile()));
        } catch (FileNotFoundException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    String getPathString() {
        return path;
    }

    private File file() {
        return new File(root, path);
    }

    private File existingFile() throws FileNotFoundException {
        File f = file();
        if (!f.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + path);
        }
        return f;
    }

    @Override
    public String toString() {
        return "gs://" + root.getName() + "/" + path;
    }
}

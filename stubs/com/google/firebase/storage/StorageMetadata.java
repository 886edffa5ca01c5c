// Stand-in for Firebase Storage's StorageMetadata (firebase-storage): read from the stored file.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Times come from the local file, with creation falling back to last-modified, rather than from
 * server-side object timestamps as in Firebase.
 */
public class StorageMetadata {
    private final StorageReference reference;
    private final long creationTimeMillis;
    private final long updatedTimeMillis;

    StorageMetadata(StorageReference reference, File file) {
        this.reference = reference;
        long created;
        try {
            created = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            created = file.lastModified();
        }
        this.creationTimeMillis = created;
        this.updatedTimeMillis = file.lastModified();
    }

    public String getName() {
        String path = reference.getPathString();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return reference.getPathString();
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    public StorageReference getReference() {
        return reference;
    }
}

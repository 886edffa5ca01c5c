// Stand-in for Firebase Storage's FirebaseStorage (firebase-storage), which no registry serves and
// whose server this machine cannot reach: objects are kept in the folder named by the system property
// "firebase.storage.dir" (default: firebase-storage under java.io.tmpdir).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())));
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}

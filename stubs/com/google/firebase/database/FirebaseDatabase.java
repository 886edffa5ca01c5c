// Stands in for Firebase Realtime Database's FirebaseDatabase: the app only turns on offline
// persistence, which is kept as a flag (there is no database server).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        persistenceEnabled = isEnabled;
    }
}

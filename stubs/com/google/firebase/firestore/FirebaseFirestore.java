package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore (not served): each document is read from the JSON file
 * <folder>/<collection>/<document>.json, where the system property firestore.dir names the
 * folder (stubs/firestore by default).
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}

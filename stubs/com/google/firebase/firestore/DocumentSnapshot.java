package com.google.firebase.firestore;

import org.json.JSONObject;

/** Stand-in for Cloud Firestore (not served): see FirebaseFirestore. */
public class DocumentSnapshot {

    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        return exists() && data.has(field) ? data.optString(field) : null;
    }

    public Boolean getBoolean(String field) {
        return exists() && data.has(field) ? data.optBoolean(field) : null;
    }
}

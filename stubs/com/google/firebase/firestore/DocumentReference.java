package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Cloud Firestore (not served): see FirebaseFirestore. No file: a document that doesn't exist. */
public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        File file = new File(System.getProperty("firestore.dir", "stubs/firestore"), path + ".json");
        try {
            JSONObject data = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
            return Tasks.forResult(new DocumentSnapshot(data));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }
}

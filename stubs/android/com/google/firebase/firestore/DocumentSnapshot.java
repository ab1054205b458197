// Stand-in for Cloud Firestore: not served at a version the code fits; its server cannot be had, so it reads the channels documents from the JSON file named by -Dfirestore.file.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public String getString(String field) {
        return (String) data.get(field);
    }
}

// Stand-in for Cloud Firestore: not served at a version the code fits; its server cannot be had, so it reads the channels documents from the JSON file named by -Dfirestore.file.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, null);
    }
}

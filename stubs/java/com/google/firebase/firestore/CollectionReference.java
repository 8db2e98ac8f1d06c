// Stand-in for Cloud Firestore's CollectionReference: a top-level collection of the in-memory
// FirebaseFirestore stand-in; document() makes a reference with a new 20-character auto id.
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.ArrayList;

public class CollectionReference extends Query {

    private static final SecureRandom random = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    CollectionReference(String name) {
        super(name, new ArrayList<Object[]>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collection, id);
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }
}

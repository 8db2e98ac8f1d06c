// Stand-in for Cloud Firestore's DocumentReference: one document of the in-memory FirebaseFirestore
// stand-in; set(map) replaces it, set(map, SetOptions.merge()) changes only the given fields.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.read(collection, id)));
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps of fields can be written here");
        }
        FirebaseFirestore.write(collection, id, (Map<?, ?>) data, options != null && options.merge);
        return Tasks.forResult(null);
    }
}

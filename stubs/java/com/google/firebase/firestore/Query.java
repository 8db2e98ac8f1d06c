// Stand-in for Cloud Firestore's Query: equality filters over one collection of the in-memory
// FirebaseFirestore stand-in; get() returns the matching documents ordered by id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {

    final String collection;
    private final List<Object[]> equalities;

    Query(String collection, List<Object[]> equalities) {
        this.collection = collection;
        this.equalities = equalities;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(equalities);
        more.add(new Object[]{field, value});
        return new Query(collection, more);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(FirebaseFirestore.query(collection, equalities)));
    }
}

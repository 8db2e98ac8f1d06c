// Stand-in for Cloud Firestore: a small working database in memory, shared by the whole process
// (the app and the cloud functions replacement see the same documents).
// Top-level collections of documents (field maps) ordered by id. Values are kept as Firestore
// returns them: whole numbers (Byte/Short/Integer/Long) as Long, Float/Double as Double, Boolean,
// String, Timestamp (a java.util.Date becomes a Timestamp), null, and maps and lists of these.
// Every call completes at once and returns a finished Task (listeners still arrive on the main looper).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** collection name -> (document id -> fields). */
    private static final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(name);
    }

    /** A copy of the document's fields, or null when it doesn't exist. */
    static synchronized Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        Map<String, Object> fields = documents == null ? null : documents.get(id);
        return fields == null ? null : copy(fields);
    }

    /** Replaces the document, or with merge changes only the given top-level fields. */
    static synchronized void write(String collection, String id, Map<?, ?> data, boolean merge) {
        Map<String, Object> fields = normalizeMap(data);
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collection, documents);
        }
        Map<String, Object> existing = documents.get(id);
        if (merge && existing != null) {
            existing.putAll(fields);
        } else {
            documents.put(id, fields);
        }
    }

    /** The documents, by id, whose fields equal every {field, value} pair given. */
    static synchronized List<DocumentSnapshot> query(String collection, List<Object[]> equalities) {
        List<DocumentSnapshot> found = new ArrayList<>();
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            return found;
        }
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            boolean matches = true;
            for (Object[] equality : equalities) {
                String field = (String) equality[0];
                matches = matches && document.getValue().containsKey(field)
                        && Objects.equals(document.getValue().get(field), normalize(equality[1]));
            }
            if (matches) {
                found.add(new DocumentSnapshot(document.getKey(), copy(document.getValue())));
            }
        }
        return found;
    }

    private static Map<String, Object> normalizeMap(Map<?, ?> map) {
        Map<String, Object> normalized = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            normalized.put((String) entry.getKey(), normalize(entry.getValue()));
        }
        return normalized;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            return normalizeMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> normalized = new ArrayList<>();
            for (Object item : (List<?>) value) {
                normalized.add(normalize(item));
            }
            return normalized;
        }
        throw new IllegalArgumentException("Unsupported type for a Firestore field: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copied = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copied.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) copied;
        }
        if (value instanceof List) {
            List<Object> copied = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copied.add(copy(item));
            }
            return (T) copied;
        }
        return value;
    }
}

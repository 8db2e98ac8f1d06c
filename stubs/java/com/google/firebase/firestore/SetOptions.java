// Stand-in for Cloud Firestore's SetOptions: merge() makes DocumentReference.set change only the
// given fields.
package com.google.firebase.firestore;

public final class SetOptions {

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}

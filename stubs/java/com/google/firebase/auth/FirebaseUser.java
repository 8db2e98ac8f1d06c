// Stand-in for Firebase Auth's FirebaseUser: one account of the FirebaseAuth stand-in, with its uid
// and e-mail (null for an account made by phone sign-in).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    volatile String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}

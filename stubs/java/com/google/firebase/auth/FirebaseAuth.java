// Stand-in for Firebase Auth: accounts (e-mail + password, or a phone number) kept in memory for
// the whole process, each with a uid, and the signed-in user of this device.
// Every call completes at once and returns a finished Task (listeners still arrive on the main looper).
//
// Beside the client calls, two calls play the admin SDK for the cloud functions replacement:
// - createUserWithEmailAndPassword creates an account and does NOT change getCurrentUser()
//   (the functions create it on the server; the app signs in afterwards);
// - updateUser(uid, email, password) changes an account's e-mail and/or password (null keeps it).
// As the service does: a taken e-mail fails with ERROR_EMAIL_ALREADY_IN_USE, a password shorter
// than 6 characters with ERROR_WEAK_PASSWORD, an unknown account with ERROR_USER_NOT_FOUND.
// A phone sign-in (signInWithCredential) signs in the phone number's own account, made on its
// first sign-in, in place of the current user.
// sentPasswordResetEmails lists, in order, the addresses a reset e-mail was sent to.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    public static final List<String> sentPasswordResetEmails = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final SecureRandom random = new SecureRandom();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> emailUsers = new HashMap<>(); // uid -> account
    private final Map<String, String> passwords = new HashMap<>();        // uid -> password
    private final Map<String, FirebaseUser> phoneUsers = new HashMap<>(); // phone number -> account
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(user.getUid()).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verifiedPhoneNumber(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        FirebaseUser user = phoneUsers.get(phoneNumber);
        if (user == null) {
            user = new FirebaseUser(newUid(), null);
            phoneUsers.put(phoneNumber, user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        sentPasswordResetEmails.add(email);
        return Tasks.forResult(null);
    }

    /** Messages (the SMS text) are in the app's language already; nothing to set. */
    public void useAppLanguage() {
    }

    /** Admin SDK's createUser: makes the account; the signed-in user stays as it was. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        FirebaseAuthException error = checkEmailAndPassword(null, email, password);
        if (error != null) {
            return Tasks.forException(error);
        }
        FirebaseUser user = new FirebaseUser(newUid(), email);
        emailUsers.put(user.getUid(), user);
        passwords.put(user.getUid(), password);
        return Tasks.forResult(new AuthResult(user));
    }

    /** Admin SDK's updateUser: a null e-mail or password leaves that field as it is. */
    public synchronized Task<Void> updateUser(String uid, String email, String password) {
        FirebaseUser user = emailUsers.get(uid);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        FirebaseAuthException error = checkEmailAndPassword(user, email, password);
        if (error != null) {
            return Tasks.forException(error);
        }
        if (email != null) {
            user.email = email;
        }
        if (password != null) {
            passwords.put(uid, password);
        }
        return Tasks.forResult(null);
    }

    /** The error for a taken e-mail (owned by an account other than self) or a weak password; null when both pass. */
    private FirebaseAuthException checkEmailAndPassword(FirebaseUser self, String email, String password) {
        FirebaseUser owner = email == null ? null : findByEmail(email);
        if (owner != null && owner != self) {
            return new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account.");
        }
        if (password != null && password.length() < 6) {
            return new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        return null;
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : emailUsers.values()) {
            if (user.getEmail().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}

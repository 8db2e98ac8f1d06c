// Stand-in for Firebase Auth's PhoneAuthProvider: verifyPhoneNumber "sends" an SMS with a random
// 6-digit code (its text is read with lastSmsMessage(), as the phone would show it) and reports
// onCodeSent on the main looper; FirebaseAuth.signInWithCredential accepts only that code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();

    /** verificationId -> {phone number, code}. */
    private static final Map<String, String[]> sentCodes = new HashMap<>();
    private static String lastSmsMessage;

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            sentCodes.put(verificationId, new String[]{phoneNumber, code});
            lastSmsMessage = "Seu código de verificação é " + code;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The text of the last SMS sent, e.g. "Seu código de verificação é 123456"; null before any. */
    public static synchronized String lastSmsMessage() {
        return lastSmsMessage;
    }

    /** The phone number whose code the credential carries, or null when the code is wrong. */
    static synchronized String verifiedPhoneNumber(PhoneAuthCredential credential) {
        String[] sent = sentCodes.get(credential.getVerificationId());
        if (sent == null || !sent[1].equals(credential.getSmsCode())) {
            return null;
        }
        return sent[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}

/*
 * Stand-in for Firebase Auth (firebase-auth is not served by the registry). The app only takes the
 * instance; it signs in through Google Sign-In, Facebook and its own server.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }
}

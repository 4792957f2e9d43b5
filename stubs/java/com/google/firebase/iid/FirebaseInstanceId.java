/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase instance ID needs Google Play services on a
 * phone, which no machine here has). getToken() gives a token made once for this process.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The token is 32 hex characters and never null, unlike Firebase's, which can be null before one
 * is ready.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}

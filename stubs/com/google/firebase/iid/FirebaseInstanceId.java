/*
 * Stand-in for Firebase's instance id (Firebase is not served here): one random registration token
 * for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token. */
    public String getToken() {
        // Never null, unlike Firebase's before its token exists.
        return token;
    }
}

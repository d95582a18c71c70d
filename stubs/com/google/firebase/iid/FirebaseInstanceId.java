// Stand-in for Firebase's instance-id SDK, which isn't served here and whose tokens come from
// Google's servers: the token is a random id made on the device and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TOKEN = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        // This is never null, unlike Firebase, whose getToken() returns null until a token has
        // been generated.
        return TOKEN;
    }
}

// Stand-in for Firebase's FirebaseMessaging: this install's push token, made once here as a
// random id, since no push server can be reached. It arrives later on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /**
     * Made anew in each process, while the real token lasts across launches.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return new Task<String>(token);
    }
}

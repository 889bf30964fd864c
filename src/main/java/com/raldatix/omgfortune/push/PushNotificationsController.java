/*
 * Asks Firebase Messaging for the device's push token and reports it, or the failure, to a
 * listener. The answer arrives later, on Firebase's completion callback. The same listener is kept
 * so that onPushTokenChanged can forward later tokens.
 */
package com.raldatix.omgfortune.push;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velvitec.utils.Logger;

/**
 * Gets the Firebase push token for the game and hands on each refreshed one.
 */
public class PushNotificationsController {
    private static final Logger logger = Logger.getLogger(PushNotificationsController.class);
    private static PushNotificationsController instance = null;

    /**
     * The last listener passed to requestPushId. A later request replaces it, so only one listener
     * hears refreshed tokens.
     */
    private PushNotificationsRegistrationListener listener;

    public interface PushNotificationsRegistrationListener {
        void onRegistrationIdReceived(String id);

        void onRegistrationIdRequestFailed();
    }

    private PushNotificationsController() {
    }

    public static PushNotificationsController getInstance() {
        if (instance == null) {
            instance = new PushNotificationsController();
        }
        return instance;
    }

    /**
     * The listener is kept, so tokens refreshed later reach it too.
     */
    public void requestPushId(Activity activity, final PushNotificationsRegistrationListener listener) {
        this.listener = listener;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                logger.debug("Push token: " + task.getResult());
                // The completion callback captured the listener given to this call, so the answer
                // goes to the requester even if another request has replaced the field since then.
                if (task.isSuccessful()) {
                    listener.onRegistrationIdReceived(task.getResult());
                } else {
                    listener.onRegistrationIdRequestFailed();
                }
            }
        });
    }

    /**
     * A token that arrives before any requestPushId is dropped, since there is no listener yet.
     */
    public void onPushTokenChanged(String token) {
        if (listener != null) {
            listener.onRegistrationIdReceived(token);
        }
    }
}

package com.raldatix.omgfortune.push;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvitec.utils.Logger;

/**
 * Gets the Firebase push token for the game and hands on each refreshed one.
 */
public class PushNotificationsController {
    private static final Logger logger = Logger.getLogger(PushNotificationsController.class);
    private static PushNotificationsController instance = null;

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
    public void requestPushId(Activity activity, PushNotificationsRegistrationListener listener) {
        this.listener = listener;
        String token = FirebaseInstanceId.getInstance().getToken();
        logger.debug("Push token: " + token);
        if (token != null) {
            listener.onRegistrationIdReceived(token);
        } else {
            listener.onRegistrationIdRequestFailed();
        }
    }

    public void onPushTokenChanged(String token) {
        if (listener != null) {
            listener.onRegistrationIdReceived(token);
        }
    }
}

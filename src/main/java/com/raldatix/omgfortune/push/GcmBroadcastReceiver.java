/*
 * Firebase messaging service that wraps each incoming RemoteMessage into an intent, under the
 * "message" extra, for GcmIntentService. It also forwards refreshed push tokens to
 * PushNotificationsController.
 */
package com.raldatix.omgfortune.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GcmBroadcastReceiver extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent work = new Intent();
        work.putExtra("message", remoteMessage);
        GcmIntentService.enqueueWork(getApplicationContext(), work);
    }

    @Override
    public void onNewToken(String token) {
        PushNotificationsController.getInstance().onPushTokenChanged(token);
    }
}

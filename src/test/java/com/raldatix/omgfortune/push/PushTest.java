/*
 * Tests push and local notifications end to end. A Firebase message reaches GcmBroadcastReceiver,
 * its enqueued work runs in GcmIntentService through EnqueuedWork, and the posted notifications
 * are read from the shadow NotificationManager by tag and id. Local notifications are scheduled by
 * game calls as alarms, fired by hand and then handled the same way. Tests that make game calls,
 * such as setting the time shift or unregistering, launch the game first. State such as the gift
 * count builds up within a test in call order.
 */
package com.raldatix.omgfortune.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.RemoteMessage;
import com.raldatix.omgfortune.Game;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.helper.PreferencesManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class PushTest {
    /**
     * An address where nothing listens, so downloads of images and sounds from it fail and the
     * bundled fallbacks are used.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1/";
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Firebase delivers a push with these data pairs, and the system runs the enqueued work. */
    private void push(String... pairs) {
        // pairs alternates key and value, so its length is expected to be even.
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // The bundle becomes the message's data, delivered to the receiver as Firebase would.
        Robolectric.setupService(GcmBroadcastReceiver.class).onMessageReceived(new RemoteMessage(data));
        EnqueuedWork.run();
    }

    /** The alarm goes off, its receiver enqueues the work, and the system runs it. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent delivers its broadcast; Game.idle lets the receiver
        // enqueue the work before it is run.
        alarm.operation.send();
        Game.idle();
        EnqueuedWork.run();
    }

    @Test
    public void eachKindOfPushPostsItsNotificationThatOpensTheGame() {
        // Type 4 posts under its own tag and id. Its tap intent opens OmgFortune with push_type
        // type4 and the push's adref and couponId.
        push("type", "4", "message", "Bonus!", "adref", "a4", "couponId", "c4");
        Notification bonus = notifications.getNotification("notification_special_bonus", GcmIntentService.NOTIFICATION_SPECIAL_BONUS_ID);
        assertEquals("Bonus!", bonus.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(bonus.contentIntent).getSavedIntent();
        assertEquals(OmgFortune.class.getName(), open.getComponent().getClassName());
        assertEquals("type4", open.getStringExtra("push_type"));
        assertEquals("a4", open.getStringExtra("adref"));
        assertEquals("c4", open.getStringExtra("couponId"));

        push("type", "5", "message", "Mega!");
        assertNotNull(notifications.getNotification("notification_special_mega_bonus", GcmIntentService.NOTIFICATION_SPECIAL_MEGA_BONUS_ID));
        push("type", "6", "message", "Cash!");
        assertNotNull(notifications.getNotification("notification_social_cashback", GcmIntentService.NOTIFICATION_SOCIAL_CASHBACK_ID));

        // A gift push shows its message and title. After a second gift the text counts the other
        // senders, 1 here. After a third the notification number is 3, and the plain push in
        // between leaves the count alone.
        push("type", "3", "message", "Ann sent you 500 coins", "fullName", "Ann", "title", "Gift");
        Notification gift = notifications.getNotification("notification_gift", GcmIntentService.NOTIFICATION_GIFT_ID);
        assertEquals("Ann sent you 500 coins", gift.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Gift", gift.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        push("message", "Spin now");
        push("type", "3", "message", "Bob sent you coins", "fullName", "Bob");
        gift = notifications.getNotification("notification_gift", GcmIntentService.NOTIFICATION_GIFT_ID);
        assertEquals("Bob and 1 other friends sent you a gift", gift.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("type", "3", "sndrPic", UNREACHABLE + "pic.png");
        assertEquals(3, notifications.getNotification("notification_gift", GcmIntentService.NOTIFICATION_GIFT_ID).number);
    }

    @Test
    public void aLaterPushOfATypeOpensTheGameWithItsOwnExtras() throws Exception {
        push("type", "4", "message", "Bonus A", "couponGuid", "g-A", "adref", "ad-A");
        push("type", "4", "message", "Bonus B", "couponGuid", "g-B", "adref", "ad-B");
        // Tapping the bonus notification carries the second push's extras, so the later push
        // replaced the earlier one's intent rather than keeping it.
        notifications.getNotification("notification_special_bonus", GcmIntentService.NOTIFICATION_SPECIAL_BONUS_ID).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ad-B", tapped.getStringExtra("adref"));
        // Launching the game with that intent passes couponGuid g-B on to
        // handleExternalPromotionEvent.
        Game.launch(tapped);
        assertEquals("g-B", Game.received("handleExternalPromotionEvent").getString("couponGuid"));
    }

    @Test
    public void aPlainPushShowsItsLongTextTheAppNameAndTheUsersTimeShift() throws Exception {
        Game.launch();
        Game.call("setNotificationsTimeShift", "{\"time_shift\":\"5\"}");
        // A time shift that isn't a number leaves the stored 5 in place.
        Game.call("setNotificationsTimeShift", "{\"time_shift\":\"soon\"}");
        assertEquals(5f, PreferencesManager.getInstance().getPushNotificationsTimeShift(context), 0);

        int before = notifications.size();
        // showAppName TRUE puts the app name in the title over the given title, and exBody becomes
        // the expanded text.
        push("message", "Spin now", "exBody", "Free spins are waiting", "showAppName", "TRUE", "title", "ignored", "priority", "HIGH");
        assertEquals(before + 1, notifications.size());
        Notification plain = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("OMG Fortune", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Free spins are waiting", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.PRIORITY_HIGH, plain.priority);
        // With priority HIGH the when time is moved by the time shift in minutes, so 5 gives
        // 300000 ms past uptime; the LOW push below keeps the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 5 * 60000, plain.when);

        push("message", "Spin later", "priority", "LOW");
        Notification low = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(SystemClock.uptimeMillis(), low.when);
    }

    @Test
    public void unreachableSoundsAndImagesFallBackToTheBundledOnes() throws Exception {
        // A background image that can't be downloaded still gives the custom layout, while a push
        // without bgImg sets no custom view.
        push("type", "4", "message", "Bonus!", "bgImg", UNREACHABLE + "bg.png");
        Notification bonus = notifications.getNotification("notification_special_bonus", GcmIntentService.NOTIFICATION_SPECIAL_BONUS_ID);
        assertEquals(R.layout.notification_layout, bonus.contentView.getLayoutId());
        push("type", "4", "message", "Bonus!");
        bonus = notifications.getNotification("notification_special_bonus", GcmIntentService.NOTIFICATION_SPECIAL_BONUS_ID);
        assertNull(bonus.contentView);

        // From Android 8 the sound belongs to the channel and leaves the built notification, so
        // it is read from the builder.
        NotificationCompat.Builder builder = Robolectric.setupService(GcmIntentService.class)
                .createBaseNotificationBuilder(null, null, 0, 0, UNREACHABLE + "chime.mp3", null);
        // mNotification is NotificationCompat.Builder's own private field, opened by reflection.
        Field notification = NotificationCompat.Builder.class.getDeclaredField("mNotification");
        notification.setAccessible(true);
        // The fallback is the raw notification sound in the app's own package, and the
        // notifications channel carries the same sound.
        Uri bundled = Uri.parse("android.resource://com.raldatix.omgfortune/" + R.raw.notification);
        assertEquals(bundled, ((Notification) notification.get(builder)).sound);
        assertEquals(bundled, ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("notifications").getSound());
    }

    @Test
    public void aPushWithoutTheAppsKeysGoesToFacebookAndNothingShowsWhenPushesAreOff() throws Exception {
        int before = notifications.size();
        // A push with fb_push_card and none of the app's keys is presented by the Facebook
        // notifications manager, and no app notification is posted.
        push("fb_push_card", "{}");
        assertEquals("{}", NotificationsManager.presented.get(NotificationsManager.presented.size() - 1).getString("fb_push_card"));
        assertEquals(before, notifications.size());

        Game.launch();
        // Unregistering stops later pushes from posting; registering again answers with a
        // 36-character push token, and pushes post again.
        Game.call("unregisterFromNotifications", "{\"to_be_called\":\"off\"}");
        assertEquals("true", Game.received("off").getString("success"));
        push("message", "Spin now");
        assertEquals(before, notifications.size());

        Game.call("registerForNotifications", "{\"to_be_called\":\"on\"}");
        assertEquals(36, Game.received("on").getString("pushToken").length());
        push("message", "Spin now");
        assertEquals(before + 1, notifications.size());
    }

    @Test
    public void aLocalNotificationIsScheduledAsAnAlarmAndPostedWhenItFires() throws Exception {
        Game.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The delay is in seconds, so 1.5 triggers 1500 ms after now, and type 5 maps to the
        // mega-bonus alarm action.
        Game.call("scheduleLocalNotification", "{\"type\":\"5\",\"delay\":\"1.5\",\"title\":\"Mega\",\"message\":\"Your mega bonus\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.uptimeMillis() + 1500, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.raldatix.omgfortune.alarm.SPECIAL_MEGA_BONUS_AVAILABLE", fired.getAction());

        fire(alarm);
        Notification mega = notifications.getNotification("notification_special_mega_bonus", GcmIntentService.NOTIFICATION_SPECIAL_MEGA_BONUS_ID);
        assertEquals("Mega", mega.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Game.call("scheduleLocalNotification", "{\"type\":\"6\",\"delay\":\"600\",\"message\":\"old cash back text\"}");
        // Scheduling type 6 again replaces the earlier alarm. Only the 30-second one is next, and
        // firing it posts the newer text.
        Game.call("scheduleLocalNotification", "{\"type\":\"6\",\"delay\":\"30\",\"message\":\"new cash back text\"}");
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.uptimeMillis() + 30000, alarm.getTriggerAtMs());
        fire(alarm);
        Notification cashBack = notifications.getNotification("notification_social_cashback", GcmIntentService.NOTIFICATION_SOCIAL_CASHBACK_ID);
        assertEquals("new cash back text", cashBack.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Game.call("scheduleLocalNotification", "{\"type\":\"6\",\"delay\":\"60\"}");
        // Cancelling type 6 removes its pending alarm, so none is left.
        Game.call("cancelLocalNotifications", "{\"type\":\"6\"}");
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aDeviceTokenRequestIsHeldUntilTheTokenAndAnsweredOnce() throws Exception {
        // Built and only created, unlike the full Game.launch used elsewhere.
        Game.build(new Intent(Intent.ACTION_MAIN)).create();
        Game.call("requestDeviceTokens", "{\"to_be_called\":\"tokens\"}");
        JSONObject first = Game.received("tokens");
        assertEquals(36, first.getString("pushToken").length());

        // A refreshed token sends no second answer to the earlier request; the next request gets
        // the new token.
        Robolectric.setupService(GcmBroadcastReceiver.class).onNewToken("refreshed");
        assertEquals(first.toString(), Game.received("tokens").toString());
        Game.call("requestDeviceTokens", "{\"to_be_called\":\"tokens\"}");
        assertEquals("refreshed", Game.received("tokens").getString("pushToken"));
    }
}

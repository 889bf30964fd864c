/*
 * Turns incoming push payloads into Android notifications on a background work queue. Work is
 * enqueued through enqueueWork, and onHandleWork flattens the intent extras into a string map,
 * checks the user's push preference and hands the map to sendNotification. That method either
 * passes pushes without the app's own keys to Facebook's NotificationsManager, or picks an id,
 * tag, icons and images from the type key and builds a gift or basic notification on the builder
 * from createBaseNotificationBuilder. Images and custom sounds are fetched over the network on the
 * work thread, with bundled resources as fallback. The static notification counter and gift count
 * are shared by every push handled in the process.
 */
package com.raldatix.omgfortune.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.velvitec.utils.Logger;
import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.RemoteMessage;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.helper.PreferencesManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Runs on JobIntentService's worker thread, so the blocking downloads in this class stay off the
 * main thread.
 */
public class GcmIntentService extends JobIntentService {
    private static final Logger logger = Logger.getLogger(GcmIntentService.class);
    /**
     * JobIntentService requires every enqueueWork call for one service class to use the same job
     * id, so this single constant is passed each time.
     */
    public static final int JOB_ID = 1;

    /**
     * Number of download attempts per image in getBitmapFromUrlSafely; with 2, a failed or
     * undecodable first fetch gets one more try.
     */
    private static final int bitmapRetryTimes = 2;

    private static final String NOTIFICATION_CHANNEL_ID = "notifications";
    /**
     * Evaluates to NOTIFICATIONS, the user-visible channel name on API 26 and above.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = NOTIFICATION_CHANNEL_ID.toUpperCase();

    /**
     * Tags passed to notify together with the fixed ids below; a post with the same tag and id
     * replaces the notification already shown.
     */
    private static String NOTIFICATION_GIFT_TAG = "notification_gift";
    private static String NOTIFICATION_SOCIAL_CASHBACK_TAG = "notification_social_cashback";
    private static String NOTIFICATION_SPECIAL_BONUS_TAG = "notification_special_bonus";
    private static String NOTIFICATION_SPECIAL_MEGA_BONUS_TAG = "notification_special_mega_bonus";


    /**
     * Fixed ids for push types 3 to 6, so each of those types keeps at most one notification on
     * screen, updated by each new push of that type.
     */
    public static int NOTIFICATION_GIFT_ID = 0x1001;
    public static int NOTIFICATION_SPECIAL_BONUS_ID = 0x1002;
    public static int NOTIFICATION_SPECIAL_MEGA_BONUS_ID = 0x1003;
    public static int NOTIFICATION_SOCIAL_CASHBACK_ID = 0x1004;

    public static int NOTIFICATION_INITIAL_ID = 10001;

    /**
     * Counter for all other pushes; sendNotification increments it before each use, so successive
     * basic pushes get distinct ids and stack instead of replacing each other.
     */
    public static int NOTIFICATION_ID = NOTIFICATION_INITIAL_ID;
    public static long MILLIS_IN_MINUTE = 60000;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Gifts posted since the process started; only sendNotification increments it and nothing in
     * this class resets it, so the gift count keeps growing across pushes.
     */
    private static int numMessages = 0;

    static {
        // Seeds the counter from a random int when the class loads rather than at the fixed
        // initial value. Example: a random value of -20001 gives abs(10001 - 20001) = 10000.
        NOTIFICATION_ID = Math.abs(NOTIFICATION_INITIAL_ID + new Random().nextInt());
    }

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, GcmIntentService.class, JOB_ID, work);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(ContextWrapper context) {
        // Channels exist only from API 26; below that the builder's own sound and priority apply,
        // so nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Get the notification manager.
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_DEFAULT sets the channel's level; on API 26 and above it takes the place of
        // the per-push priority set on the builder.
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                        NOTIFICATION_CHANNEL_NAME,
                                        NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setDescription("Channel description");
        // From API 26 the channel's sound plays, not the builder's.
        notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        // Creating a channel whose id already exists does not add a second one, which is why
        // sendNotification can call this method before every push.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent without extras carries no payload and is dropped.
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        Map<String, String> data = new HashMap<String, String>();

        // A RemoteMessage stored under the message key supplies its data map directly; otherwise
        // each extra is copied into the map.
        RemoteMessage message = extras.getParcelable("message");

        if (message != null) {
            data = message.getData();

        } else {
            final Set<String> keys = extras.keySet();

            for (String k : keys) {
                // getString returns null for extras that are not strings, so only string values
                // reach the map.
                final String v = extras.getString(k);

                if (v != null) {
                    data.put(k, v);
                }
            }
        }

        // notifications disabled by the user
        if (!PreferencesManager.getInstance().isPushNotificationsEnabled(this)) {
            // A disabled setting drops the push after the map is built, whatever its content.
            return;
        }

        // An empty map, for example a RemoteMessage with no data entries, posts nothing.
        if (!data.isEmpty()) {
            sendNotification(null, data);
        }
    }

    /**
     * msg overrides the payload's message text when non-null; onHandleWork passes null, so there
     * the text comes from the message key.
     */
    private void sendNotification(String msg, Map<String, String> data) {
        // Create the channel if it doesn't already exist
        createNotificationChannel(this);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // All keys are optional; a missing one leaves its variable null, and which of these values
        // are null decides the path taken below.
        String adref = data.get("adref");
        String couponId = data.get("couponId");
        String couponPublisherId = data.get("couponPublisherId");
        String couponGuid = data.get("couponGuid");
        String type = data.get("type");
        String sound = data.get("sound");


        String tempShowAppName = data.get("showAppName");
        // Any value other than a case-insensitive true, including a missing key, keeps the
        // payload's title.
        boolean showAppName = tempShowAppName == null ? false : Boolean.parseBoolean(tempShowAppName);
        String title = showAppName ? getResources().getString(R.string.app_name) : data.get("title");

        int priorityInt = getNotificationPriorityFromString(data.get("priority"));

        long delayShift = 0;

        // Only HIGH and MAX pushes get the user's time shift. Example: a shift of 5 minutes gives
        // 5 * 60000 = 300000 ms added to the notification's displayed time.
        if (priorityInt >= NotificationCompat.PRIORITY_HIGH) {
            delayShift = (long)(PreferencesManager.getInstance().getPushNotificationsTimeShift(GcmIntentService.this) * MILLIS_IN_MINUTE);
        }

        logToFile("[PUSH]: adref: "+adref);
        logToFile("[PUSH]: couponId: "+couponId);
        logToFile("[PUSH]: couponPublisherId: "+couponPublisherId);
        logToFile("[PUSH]: couponGuid: "+couponGuid);
        logToFile("[PUSH]: type: "+type);
        logToFile("[PUSH]: message: "+data.get("message"));
        logToFile("[PUSH]: snd: "+sound);

        // Opening the notification launches OmgFortune with the push keys as extras.
        Intent intent = new Intent(this, OmgFortune.class);

        intent.putExtra("adref", adref);
        intent.putExtra("couponId", couponId);
        intent.putExtra("couponPublisherId", couponPublisherId);
        intent.putExtra("couponGuid", couponGuid);
        // The type is prefixed with the word type, so type 4 arrives as type4.
        intent.putExtra("push_type", "type"+type);

        String notificationMsg = msg == null ? data.get("message") : msg;

        // pushes without any of the app's own params are handed to Facebook's NotificationsManager
        if (adref == null && couponId == null && couponPublisherId == null && couponGuid == null && type == null && data.get("message") == null) {
            // Any failure inside the Facebook handler is logged and swallowed, and the method
            // returns either way, so these pushes never reach the app's own notification code.
            try {
                if (data != null) {
                    logToFile("[PUSH]: NotificationsManager.presentNotification()...");
                    Bundle bundle = new Bundle();
                    // Copies the string map back into a Bundle, the form
                    // NotificationsManager.presentNotification takes.
                    for (Map.Entry<String, String> entry: data.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    NotificationsManager.presentNotification(this, bundle, intent);
                }

            } catch (Exception ex) {logToFile(ex);}
            return;
        }

        // The counter advances on every push that reaches this point, even when a fixed type id
        // replaces its value below.
        NOTIFICATION_ID++;
        int notificationId = NOTIFICATION_ID;

        // Types 3 to 6 swap in their fixed id; any other or missing type keeps the fresh counter
        // value.
        if (type != null) {
            if (type.equals("3")) notificationId = NOTIFICATION_GIFT_ID;
            else if (type.equals("4")) notificationId = NOTIFICATION_SPECIAL_BONUS_ID;
            else if (type.equals("5")) notificationId = NOTIFICATION_SPECIAL_MEGA_BONUS_ID;
            else if (type.equals("6")) notificationId = NOTIFICATION_SOCIAL_CASHBACK_ID;
        }

        // notificationId doubles as the PendingIntent request code. Intent extras play no part in
        // PendingIntent matching, so a new push of a type updates the extras of that type's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        if (type != null && type.equals("3")) {//3 - Gift, 4 - specialBonus, 5 - mega bonus
            String fullName = data.get("fullName");
            // Counted before building, so the first gift sees numMessages equal to 1 and keeps its
            // own text.
            numMessages++;

            logToFile("[PUSH]: fullName: " + fullName);

            // Only the sender picture is forced to https. A missing sndrPic key yields null, while
            // a URL that fails on both attempts falls back to the launcher icon.
            Bitmap senderPic = getBitmapFromUrlSafely(data, "sndrPic", true, R.drawable.ic_launcher);

            notification = sendGiftNotification(senderPic, fullName, notificationMsg, title, contentIntent, priorityInt, delayShift, sound);
            // Tag and fixed id together make each gift replace the previous gift notification,
            // whose text then carries the running count.
            mNotificationManager.notify(NOTIFICATION_GIFT_TAG, notificationId, notification);

        } else {
            int largeIconId;
            int smallIconId;

            // Each type maps to a large and small drawable pair used only as fallback images;
            // types other than 4, 5 and 6, including a missing type, use the gift pair.
            if (type != null && type.equals("4")) {
                largeIconId = R.drawable.notification_special_bonus_large;
                smallIconId = R.drawable.notification_special_bonus_small;

            } else if (type != null && type.equals("5")) {
                largeIconId = R.drawable.notification_special_mega_bonus_large;
                smallIconId = R.drawable.notification_special_mega_bonus_small;

            } else if (type != null && type.equals("6")) {
                largeIconId = R.drawable.notification_cash_back_alert_large;
                smallIconId = R.drawable.notification_cash_back_alert_small;

            } else {
                largeIconId = R.drawable.notification_gift_large;
                smallIconId = R.drawable.notification_gift_small;
            }

            // exBgImg feeds the expanded picture and bgImg the collapsed background; each default
            // is used only when its URL is present but no bitmap loads, and a missing key leaves
            // that image null.
            Bitmap bigBitmap = getBitmapFromUrlSafely(data, "exBgImg", false, largeIconId);
            Bitmap bgBitmap = getBitmapFromUrlSafely(data, "bgImg", false, smallIconId);
            String bodyText = data.get("exBody");

            // bgBitmap goes in as the thumb that switches on the custom collapsed layout, and
            // bigBitmap as the expanded picture.
            notification = sendBasicNotification(bgBitmap, bigBitmap, notificationMsg, bodyText, title, contentIntent, priorityInt, delayShift, sound);

            if (type != null && type.equals("4")) {
                mNotificationManager.notify(NOTIFICATION_SPECIAL_BONUS_TAG, notificationId, notification);
            } else if (type != null && type.equals("5")) {
                mNotificationManager.notify(NOTIFICATION_SPECIAL_MEGA_BONUS_TAG, notificationId, notification);
            } else if (type != null && type.equals("6")) {
                mNotificationManager.notify(NOTIFICATION_SOCIAL_CASHBACK_TAG, notificationId, notification);
            } else {
                // Posts untagged with the counter id, so these stack as separate notifications.
                mNotificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Matches the payload's priority string exactly and case-sensitively; anything else, such as
     * high or a missing value, gives PRIORITY_DEFAULT.
     */
    private int getNotificationPriorityFromString(String priority) {
        int res = NotificationCompat.PRIORITY_DEFAULT;

        if (priority != null) {
            if (priority.equals("MAX")) res = NotificationCompat.PRIORITY_MAX;
            else if (priority.equals("HIGH")) res = NotificationCompat.PRIORITY_HIGH;
            else if (priority.equals("LOW")) res = NotificationCompat.PRIORITY_LOW;
            else if (priority.equals("MIN")) res = NotificationCompat.PRIORITY_MIN;
        }

        return res;
    }

    // send gift notification
    public Notification sendGiftNotification(Bitmap pic, String sndrName, String messageTxt, String title, PendingIntent contentIntent, int priorityInt, long delayShift, String sound)
    {
        logToFile("[PUSH]: sendGiftNotification()...");

        // pic becomes the large icon, so the sender picture shows beside the text.
        NotificationCompat.Builder b = createBaseNotificationBuilder(pic, contentIntent, priorityInt, delayShift, sound, title);

        if (b == null) {
            logToFile("[PUSH]: <Error> NotificationCompat.Builder didn't create!");
            return null;
        }

        String sndrNameMsg = messageTxt;

        // numMessages counts the gifts posted in this process. On the third gift the text reads
        // "<name> and 2 other friends sent you a gift".
        if(numMessages > 1) {
            if (messageTxt != null && sndrName != null) replace(messageTxt, sndrName, "");
            sndrNameMsg = sndrName + " and " + (numMessages-1) + " other friends sent you a gift";
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(sndrNameMsg);
            if (title != null) style.setBigContentTitle(title);

            // Attaches the gift count to the notification, and BigTextStyle lets the longer text
            // show in full when expanded.
            b.setNumber(numMessages);
            b.setStyle(style);
        }

        // With one gift so far, the payload's message is used unchanged.
        b.setContentText(sndrNameMsg);

        return b.build();
    }


    @SuppressLint({ "UseCompatLoadingForDrawables", "NewApi" })
    public NotificationCompat.Builder createBaseNotificationBuilder(Bitmap pic, PendingIntent contentIntent, int priorityInt, long delayShift, String sound, String title)
    {
        // A null picture is only logged; the builder still takes it and ends up with no large
        // icon.
        if (pic == null) {
             logToFile("[PUSH]: <Error> pic is null");
        }

        // Ties the notification to the channel from createNotificationChannel, so on API 26 and
        // above the channel's importance and sound take over from the values set here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(pic)
                .setTicker(getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis() + delayShift)
                .setAutoCancel(true)
                .setPriority(priorityInt);

        if (title != null) {
            builder.setContentTitle(title);
        }

        // A push without a sound key plays the bundled notification sound.
        if (sound == null) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
        } else {
            logToFile("[PUSH] SOUND: " + sound);

            // The file is named after the URL's last path segment, so a URL ending in chime.mp3 is
            // stored as chime.mp3 in the app's files directory, and a later push with the same
            // name reuses that file.
            Uri uri = Uri.parse(sound);
            String fileName = uri.getLastPathSegment();
            File filesDir = getApplicationContext().getFilesDir();
            String filePath = filesDir.getPath() + "/" + fileName;

            // The containment check runs first, so a segment that resolves outside the files
            // directory, such as .., is never written and the default sound is used.
            boolean downloadSuccess = isInsideFolder(filesDir, new File(filePath)) && downloadFile(sound, filePath);

            if (downloadSuccess) {
                // Readable by all users, so a process other than the app can open the file when it
                // plays the sound.
                new File(filePath).setReadable(true, false);
                builder.setSound(Uri.parse(filePath));
            } else {
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
            }
        }

        return builder;

    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator stops
     * a sibling such as files2 from passing as inside files, and the base directory itself does
     * not count as inside.
     */
    private boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            logToFile(ex);
            return false;
        }
    }

    /**
     * Returns true only when the file already exists or the whole body was written; every other
     * outcome returns false, and a partly written file is removed.
     */
    public boolean downloadFile(String fileUrl, String filePath) {
        if (fileUrl == null || filePath == null) {
            logToFile("[PUSH] SOUND: downloadFile() <Error!> invalid parameters!");
            return false;
        }

        File newFile = new File(filePath);
        // An existing file counts as done without a size check, so a changed sound under the same
        // file name is not fetched again.
        if (newFile.exists()) {
            logToFile("[PUSH] SOUND: file olready downloaded");
            return true;
        }

        try {

            int count;

            URL url = null;

            try {
                url = new URL(fileUrl);
            } catch (MalformedURLException ex) {
                logToFile("[PUSH] SOUND: <Error!> file didn't download..."+ex);
            }

            if (url == null) {
                logToFile("[PUSH] SOUND: <Error!> url is null!");
                return false;
            }


            URLConnection connection = url.openConnection();
            connection.connect();
            // Kept to compare with the number of bytes actually read below.
            int lengthOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];

            long total = 0;

            // Copies in chunks of up to 1024 bytes while total counts the bytes written. Example:
            // a 3000-byte body can arrive as reads of 1024, 1024 and 952, giving total 3000.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();

            // getContentLength() is -1 when the server sends no length. Such a download returns
            // false and the default sound is used, and the written file is removed.
            boolean success = lengthOfFile == total;

            if (success) {
                logToFile("[PUSH] SOUND: file downloaded");
            } else {
                newFile.delete();
            }

            return success;

        } catch (IOException ex) {
            // Network or write failures land here; the partial file is removed so the existence
            // check above does not later take it as complete.
            logToFile("[PUSH] SOUND: <Error!>" + ex );
            ex.printStackTrace();
            newFile.delete();
        }

        return false;
    }


    // send simple notification
    public Notification sendBasicNotification(Bitmap pic, Bitmap bigPic, String pMessage,
                                               String pExBody, String title, PendingIntent contentIntent, int priorityInt, long delayShift, String sound)
    {
        logToFile("[PUSH]: sendBasicNotification()...");


        // The launcher icon, not pic, becomes the large icon of every basic notification.
        Bitmap mainIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder b = createBaseNotificationBuilder (mainIcon, contentIntent, priorityInt, delayShift, sound, title);

        if (b == null) {
            logToFile("[PUSH]: <Error> NotificationCompat.Builder didn't create!");
            return null;
        }

        //add thumb
        if(pic != null)
        {
            // Formats the current time in 12-hour form, for example 3:05 PM, for the custom
            // layout's ticker view.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
            // A custom collapsed layout replaces the standard one whenever a background image
            // exists, so the title and message are also set on its own views.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
            contentView.setImageViewBitmap(R.id.background, pic);
            contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
            contentView.setTextViewText(R.id.text, pMessage);
            contentView.setTextViewText(R.id.ticker, dateFormat.format(System.currentTimeMillis()));

            if (title != null) {
                contentView.setTextViewText(R.id.title, title);
            }

            b.setContent(contentView);
        }

        //add BIG image
        if(bigPic != null)
        {
            // From API 16 the expanded view is a custom layout holding the image; older versions
            // use BigPictureStyle with the message as summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                RemoteViews expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_big_layout);
                expandedView.setImageViewBitmap(R.id.big_background, bigPic);
                expandedView.setImageViewResource(R.id.app_icon, R.drawable.ic_launcher);
                b.setCustomBigContentView(expandedView);
            }
            else
            {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setSummaryText(pMessage);
                style.bigPicture(bigPic);

                if (title != null) {
                    style.setBigContentTitle(title);
                }

                b.setStyle(style);
            }
        }
        else if(pExBody != null)
        {
            // Without a big image, exBody becomes expandable body text under the summary message;
            // with neither, the notification has no expanded style.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setSummaryText(pMessage);
            bigTextStyle.bigText(pExBody);

            if (title != null) {
                bigTextStyle.setBigContentTitle(title);
            }

            b.setStyle(bigTextStyle);
        }

        b.setContentText(pMessage);
        return b.build();
    }

    /**
     * Blocks on the network and throws on a bad URL, a non-HTTP URL that fails the cast, or a
     * connection failure. decodeStream returns null for data it cannot decode, which the caller
     * handles like a failure and retries.
     */
    private Bitmap getBitmapfromUrl(String imageUrl) throws Exception
    {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();
        return bitmap;

    }

    private Bitmap getBitmapFromUrlSafely(Map<String, String> data, String bitmapKey, boolean replaceHttpToHttps, Integer defaultResId)
    {

        String bitmapUrl = null;

        try {
            bitmapUrl = data.get(bitmapKey);
        } catch (Exception ex){
            logToFile(ex);
        }

        // A missing key returns null before the default resource is considered, so callers get
        // their fallback image only for URLs that fail to load.
        if (bitmapUrl == null) {
            logToFile("[PUSH] getBitmapFromUrlSafely(): No bitmap URL");
            return null;
        }

        Bitmap bitmap = null;

        // Up to bitmapRetryTimes attempts; the check at the top ends the loop once an attempt has
        // produced a bitmap, and a thrown exception or a null decode moves on to the next attempt.
        for (int i=0; i<bitmapRetryTimes; i++) {

            if (bitmap != null) break;

            Exception ex = null;
            try {
                logToFile("[PUSH] getBitmapFromUrlSafely() "+bitmapKey+": "+bitmapUrl);
                // Rewrites only the scheme prefix; repeating it on the second attempt changes
                // nothing, since the URL already starts with https.
                if (replaceHttpToHttps) {
                    bitmapUrl = bitmapUrl.replace("http://", "https://");
                }

                bitmap = getBitmapfromUrl(bitmapUrl);
            } catch (Exception e) {
                ex = e;
                logToFile(ex);
            }

            // A null decode also finishes without exception, so this log line does not mean an
            // image was loaded.
            if (ex == null) {
                logToFile("[PUSH] getBitmapFromUrlSafely() finished without exception");
            }
        }


        if (bitmap == null) {
            logToFile("[PUSH] <Error> image didn't load");

            if (defaultResId != null) {
                bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
            }
        }

        return bitmap;
    }


    /**
     * Case-insensitive replace-all. Example: input Anna sent a gift, target anna and an empty
     * replacement give the text starting with a space, sent a gift.
     */
    private String replace(String input, String target, String replacement) {
        StringBuilder builder = new StringBuilder(input);                                        // input with replacements
        StringBuilder lcInput = new StringBuilder(input.toLowerCase());                          // input converted to lowercase
        String lcTarget = target.toLowerCase();                                                  // target converted to lowercase
        // An empty target would match at every index and, with an empty replacement, never
        // advance, so the input comes back unchanged.
        if (lcTarget.isEmpty()) {                                                                // nothing to search for
            return input;
        }
        int i = 0;
        // Matches are found in the lowercase copy and applied at the same offsets in builder; both
        // get identical edits, so offsets stay aligned as long as lowercasing keeps the string's
        // length.
        while ((i = lcInput.indexOf(lcTarget, i)) != -1) {                                       // for all occurances
            builder.replace(i, i + lcTarget.length(), replacement);                              // replace in the input
            lcInput.replace(i, i + lcTarget.length(), replacement);                              // replace in the lookup
            // Skipping past the inserted text keeps a replacement that contains the target from
            // being matched again.
            i += replacement.length();                                                           // shift position
        }
        lcInput.setLength(0);                                                                    // clean up
        lcInput.trimToSize();                                                                    // clean up
        return builder.toString();
    }


    /**
     * From Lollipop the system draws small icons from their alpha channel only, and
     * status_bar_icon is used; earlier versions get the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.status_bar_icon : R.drawable.ic_launcher;
    }

    private void logToFile(String msg)
    {
        logToFile(msg, null);
    }

    private void logToFile(Exception e)
    {
        logToFile("[PUSH] Exception caught!", e);
    }

    /**
     * Both other logToFile overloads end here; only a non-null message reaches the logger, at warn
     * level.
     */
    private void logToFile(String message, Exception exception)
    {
        if (message != null) logger.warn(message);
    }

    /**
     * Appends one line, the time as HH:mm:ss, a colon and the message, then any stack trace, to a
     * file in the app's external files directory. The date in the file name starts a new file each
     * day.
     */
    private void writeLogToFile(String message, Exception exception)
    {
        try  {
            String formatedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String formatedTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

            File root = getApplicationContext().getExternalFilesDir(null);

            String fileName = "_debug_logs_notifications_" + formatedDate + ".txt";
            String fullName = root.getAbsolutePath() + "/" + fileName;
            logger.warn("[PUSH] >>> Writing to file: "+fullName);

            // The true flag opens the file for appending, so entries from earlier calls that day
            // are kept.
            FileOutputStream stream = new FileOutputStream(new File(root, fileName), true);

            PrintWriter writer = new PrintWriter(stream);

            writer.print(formatedTime + " : ");

            if (message != null) {
                writer.print(message);
            }

            writer.println();

            if (exception != null) {
                exception.printStackTrace(writer);
            }

            writer.close();

        } catch (IOException ce)  {
            logger.warn("[PUSH] File write failed: " + ce.toString());
        }
    }

}

/*
 * Connects a native game layer, reached through AndroidNDKHelper, to Android services and
 * third-party SDKs. Each NativelyAcessible method takes a JSONObject and usually reads a reply
 * name from "to_be_called". It then does its work, such as showing dialogs, using SocialManager,
 * Play billing through BillingProvider, analytics, IronSource ads, intents or alarms, and replies
 * through sendNativeCallback, which parses a hand-built JSON string and forwards it. Push tokens,
 * app config and promotions can arrive before or after the native request for them, so each side
 * stores its half in a field and whichever comes second sends the reply. IronSource listener
 * events share interstitialCallbackCPPMethod, mPlacement and the ad start and end timestamps,
 * which together decide what each ad result reports.
 */
package com.raldatix.omgfortune.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.DatePicker;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.velvitec.billing.BillingAdapter;
import com.velvitec.billing.BillingProvider;
import com.velvitec.social.SocialManager;
import com.velvitec.social.facebook.FacebookManager;
import com.velvitec.utils.Logger;
import com.crashlytics.android.Crashlytics;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.alarm.AlarmBroadcastReceiver;
import com.raldatix.omgfortune.analytics.CoolaTracker;
import com.raldatix.omgfortune.analytics.GATracker;
import com.raldatix.omgfortune.utils.DeviceIdentifier;
import com.raldatix.omgfortune.utils.JsonUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one Activity, which every dialog, intent, receiver and SDK call uses. Once
 * initIronSource has run, this object also receives IronSource's interstitial and rewarded video
 * events.
 */
public class NativeCodeHandler implements NativelyAcessible, RewardedVideoListener, InterstitialListener {

    private static final Logger logger = Logger.getLogger(NativeCodeHandler.class);
    private final Activity activity;
    private final BillingProvider billingProvider;
    private SocialManager socialManager;
    /**
     * Sent as "adref" in the device tokens JSON; a null value is sent as an empty string.
     */
    private String pushAdref;
    private final String USERID;
    private boolean adClosedBecauseOfPurchase;
    private String lastAdUnitId;

    public String getPushAdref() {
        return pushAdref;
    }

    public void setPushAdref(String pushAdref) {
        this.pushAdref = pushAdref;
    }

    /**
     * networkStatusCallbackName starts as an empty string, not null, because getNetworkStatus and
     * handleNetworkStatus call isEmpty() on it and treat empty as "no receiver registered yet".
     */
    public NativeCodeHandler(Activity activity) {
        this.USERID = "userId";
        this.activity = activity;
        this.billingProvider = new BillingAdapter(activity);
        this.socialManager = SocialManager.getInstance();
        this.networkStatusCallbackName = "";
    }

    @Override
    public void getApplicationVersion(JSONObject params) {
        logger.debug("getApplicationVersion called");

        String appVersion = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pInfo.versionName;
            logger.debug("appVersion: '" + appVersion + "'");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String callbackName = JsonUtils.getString(params, "to_be_called");
        sendNativeCallback(callbackName, "{\"version\" :\"" + appVersion + "\"}");
    }

    @Override
    public void showRateUsPopup(JSONObject params) {
        final Activity activity = this.activity;
        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rta_dialog_title);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String appPackageName = activity.getPackageName();
                // Opens the store page for this app's own package name.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                activity.startActivity(intent);
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"rate\"}");
            }
        });
        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"skip\"}");
            }
        });
        builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"never\"}");
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public void scheduleLocalNotification(JSONObject params) {
        Bundle paramsBundle = new Bundle();
        paramsBundle.putString("type", JsonUtils.getString(params, "type"));
        paramsBundle.putString("adref", JsonUtils.getString(params, "adref"));
        paramsBundle.putString("title", JsonUtils.getString(params, "title"));
        paramsBundle.putString("message", JsonUtils.getString(params, "message"));
        paramsBundle.putString("bgImg", JsonUtils.getString(params, "bgImg"));
        paramsBundle.putString("exBgImg", JsonUtils.getString(params, "exBgImg"));

        //schedule notification - type, title, message, bgImg, exBgImg
        double scheduleDelayMillis = Double.parseDouble(JsonUtils.getString(params, "delay")) * 1000;
        long scheduleTime = System.currentTimeMillis() + (long) scheduleDelayMillis;
        // The alarm slot is the type minus 4, so type "6" uses slot 2. cancelLocalNotifications
        // uses the same mapping so the same alarm can be cancelled. A type that is not an integer
        // throws NumberFormatException out of this method.
        int type = Integer.valueOf(JsonUtils.getString(params, "type"));
        AlarmBroadcastReceiver.SetAlarm(activity.getApplicationContext(), paramsBundle, scheduleTime, type - 4);
    }

    @Override
    public void cancelLocalNotifications(JSONObject params) {
        // Must map the type the same way as scheduleLocalNotification, minus 4, or a different
        // alarm slot is cancelled.
        int type = Integer.valueOf(JsonUtils.getString(params, "type"));
        AlarmBroadcastReceiver.CancelAlarm(activity.getApplicationContext(), type - 4);
    }

    /**
     * Forwards activity results to SocialManager so flows it started on this activity can finish.
     * Nothing is forwarded while socialManager is null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (socialManager != null) {
            socialManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Wraps a reply name so each social flow's result string is passed on unchanged. The string
     * must parse as JSON in JsonUtils.createJson, or sendNativeCallback drops it and no reply
     * reaches the native side.
     */
    private FacebookManager.FacebookManagerCompletionAction createCallbackFacebookManagerCompletionAction(final String callbackMethodName) {
        return new FacebookManager.FacebookManagerCompletionAction() {
            @Override
            public void onFacebookManagerCompletion(String result) {
                sendNativeCallback(callbackMethodName, result);
            }
        };
    }

    @Override
    public void requestPublishPermissions(JSONObject params) {
        logger.debug("requestPublishPermissions called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.requestPublishPermissinons(activity,
                createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void verifyPublishPermissions(JSONObject params) {
        logger.debug("verifyPublishPermissions called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.verifyPublishPermissions(activity,
                createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void checkUserLike(JSONObject params) {
        logger.debug("checkUserLike called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.checkUserLike(activity, createCallbackFacebookManagerCompletionAction(callbackMethodName));

    }

    @Override
    public void disconnectFromNativeFacebook(JSONObject params) {
        logger.debug("disconnectFromNativeFacebook called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        // The logout is requested and "{}" is sent at once, without waiting for the logout to
        // complete.
        socialManager.logoutFromSocialNetwork(activity, SocialManager.SocialServiceType.FACEBOOK);
        sendNativeCallback(callbackMethodName, "{}");

    }

    @Override
    public void removeGiftRequests(JSONObject params) {
        logger.debug("removeGiftRequests called");
        logger.debug("Passed params: " + params.toString());
        JSONArray jsonArray = JsonUtils.getArray(params, "requestIds");
        // The array of request ids is handed over as is, and no reply is sent for this call.
        socialManager.removeGiftRequests(activity, jsonArray);

    }

    @Override
    public void inviteFacebookFriendsDialog(JSONObject params) {
        logger.debug("inviteFacebookFriendsDialog called");
        logger.debug("Passed params: " + params.toString());

        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        String title = JsonUtils.getString(params, "title");
        String message = JsonUtils.getString(params, "message");
        // Recipients are passed as the raw "to" string, not split or parsed here.
        String recipients = JsonUtils.getString(params, "to");

        socialManager.inviteFacebookFriendsDialog(activity,
                title, message, recipients, createCallbackFacebookManagerCompletionAction(callbackMethodName));

    }

    @Override
    public void invitableFacebookFriends(JSONObject params) {
        logger.debug("invitableFacebookFriends called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.inviteFacebookFriends(activity, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void getFacebookFriends(JSONObject params) {
        logger.debug("getFacebookFriends called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.getFacebookFriends(activity, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void sendSCNGraphAction(JSONObject params) {
        logger.debug("sendSCNGraphAction called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        String url = JsonUtils.getString(params, "url");
        socialManager.sendFacebookGraphUrl(activity, url, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void updateFacebookToken(JSONObject params) {
        logger.debug("updateFacebookToken called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.updateFacebookToken(activity, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void connectToNativeFacebook(JSONObject params) {
        logger.debug("connectToNativeFacebook called");
        logger.debug("Passed params: " + params.toString());
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        String permissions = JsonUtils.getString(params, "permissions");
        socialManager.connectToFacebook(activity, permissions, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void shareGameEvent(JSONObject params) {
        logger.debug("shareGameEvent called");
        logger.debug("Passed params: " + params.toString());
        // Incoming keys are renamed for the post: "title" becomes "name", "descr" becomes
        // "description" and "url" becomes "link"; "caption" and "picture" keep their names.
        Bundle postParams = new Bundle();
        postParams.putCharSequence("name", JsonUtils.getString(params, "title"));
        postParams.putCharSequence("caption", JsonUtils.getString(params, "caption"));
        postParams.putCharSequence("description", JsonUtils.getString(params, "descr"));
        postParams.putCharSequence("link", JsonUtils.getString(params, "url"));
        postParams.putCharSequence("picture", JsonUtils.getString(params, "picture"));
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");

        socialManager.silentPostToFacebook(activity, postParams, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void shareWithFacebook(JSONObject params) {
        String link = JsonUtils.getString(params, "link");
        String body = JsonUtils.getString(params, "body");
        String callbackMethodName = JsonUtils.getString(params, "to_be_called");
        socialManager.postToFacebook(activity, body, link, createCallbackFacebookManagerCompletionAction(callbackMethodName));
    }

    @Override
    public void sendGiftToFacebookFriends(JSONObject params) {
        logger.debug("sendGiftToFacebookFriends called");
        logger.debug("Passed params: " + params.toString());
        FacebookManager
                .FacebookManagerCompletionAction userCallback = createCallbackFacebookManagerCompletionAction(JsonUtils.getString(params, "to_be_called"));

        // The JSON array of ids is flattened to one string; ["1","2"] becomes "1,2".
        String friendsIds = convertJsonArrayToCommaSeparatedString(JsonUtils.getArray(params, "friendsIds"));

        socialManager.sendGiftToFacebookFriends(activity, friendsIds, userCallback);

    }

    /**
     * Reply name of a device token request that is still waiting for a push id. It is cleared
     * after each send so a request is answered at most once.
     */
    private String pushTokenCallback;

    @Override
    public void requestDeviceTokens(JSONObject params) {
        logger.debug("requestDeviceTokens called");
        logger.debug("Passed params: " + params.toString());

        // Replies at once if a push id already arrived. Otherwise the name waits for
        // handlePushIdReceived or onRequestPermissionsResult to send it.
        pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        if (pushId != null) {
            completePushIdCallback();
        }
    }

    /**
     * Sends only while a reply name is pending, then clears it. Later calls, for example from a
     * permission result, do nothing until a new request stores a name.
     */
    private void completePushIdCallback() {
        if (pushTokenCallback != null) {

            sendPushIdCallback();
            pushTokenCallback = null;

        }
    }

    /**
     * Builds the device description the native side receives. A null push id or adref becomes "".
     * deviceId, previous_IDFV and current_IDFV are always empty strings. appConfigSuffix is
     * inserted by concatenation, so before handleAppConfigData sets it, the text null appears.
     */
    private String createDeviceTokensJson(String pushId) {
        if (pushId == null) {
            pushId = "";
        }
        String pushAdref = getPushAdref();
        if (pushAdref == null) {
            pushAdref = "";
        }
        String osVersion = android.os.Build.VERSION.RELEASE;
        String deviceType = android.os.Build.DEVICE;
        String deviceModel = android.os.Build.MODEL;
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String deviceTypeTest = android.os.Build.TYPE;
        String ipAddress = DeviceIdentifier.getLocalIpAddress();
        String previous_uuid = "";
        String current_uuid = "";
        logger.debug("device info MODEL" + deviceModel);
        logger.debug("device info MANUFACTURER" + deviceManufacturer);
        logger.debug("device info DEVICE" + deviceType);
        logger.debug("device info TYPE" + deviceTypeTest);

        // A failed package lookup leaves pInfo null, so applicationVersion falls back to "".
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appVersion = "";
        if (pInfo != null) {
            appVersion = pInfo.versionName;
        }
        String keyhash = FacebookSdk.getApplicationSignature(activity.getApplicationContext());

        OmgApplication application = (OmgApplication) activity.getApplication();

        // The launch and SDK init times come from fields on OmgApplication. They are nested as a
        // JSON object, which is why "timestamps" is the one value below not wrapped in quotes.
        String timestamps = "{\"app_open\" : \"" + application.appLaunchTime
                + "\", \"crashlytics_init\" : \"" + application.crashlyticsInitTimestamp
                + "\", \"appsflyer_init\" : \"" + application.appsflyerInitTimestamp
                + "\", \"googleanalytics_init\" : \"" + application.gaInitTimestamp + "\"}";

        return "{\"pushToken\" : \"" + pushId
                + "\",\"deviceId\" : \"" + ""
                + "\",\"previous_IDFV\" : \"" + previous_uuid
                + "\",\"current_IDFV\" : \"" + current_uuid
                + "\",\"AndroidKeyHash\" : \"" + keyhash
                + "\",\"adref\" : \"" + pushAdref
                + "\",\"osVersion\" : \"" + osVersion + "\",\"deviceType\" : \"" + deviceType
                + "\",\"applicationVersion\" : \"" + appVersion + "\",\"ipAddress\" : \"" + ipAddress
                + "\",\"config_suffix\" : \"" + appConfigSuffix
                + "\",\"timestamps\" : " + timestamps
                + ",\"model\" : \"" + deviceManufacturer
                + " " + deviceModel + "\"" + ",\"success\" : \"true\"}";
    }

    /**
     * Last push id received. It is kept after replies so later token requests are answered at
     * once.
     */
    private String pushId;

    /**
     * Stores the id first, because completePushIdCallback builds its JSON from this field.
     */
    public void handlePushIdReceived(String pushId) {
        this.pushId = pushId;
        completePushIdCallback();
    }

    private void sendPushIdCallback() {
        // Uses the current pushId, which may still be null, in which case the token is sent as "".
        String json = createDeviceTokensJson(pushId);
        logger.debug("json params: " + json);
        sendNativeCallback(pushTokenCallback, json);
    }

    @Override
    public void registerForNotifications(JSONObject params) {
        // Saves the flag, then replies right away whether or not a push id has arrived yet. This
        // replaces any name stored by requestDeviceTokens, and the replacement is cleared after
        // sending.
        PreferencesManager.getInstance().setPushNotificationsEnabled(activity, true);
        this.pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        sendPushIdCallback();
        this.pushTokenCallback = null;
    }

    @Override
    public void unregisterFromNotifications(JSONObject params) {
        // Same flow as registerForNotifications, with the flag saved as false.
        PreferencesManager.getInstance().setPushNotificationsEnabled(activity, false);
        this.pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        sendPushIdCallback();
        this.pushTokenCallback = null;
    }

    @Override
    public void setNotificationsTimeShift(JSONObject params) {
        // Params {"time_shift" : "1.5 / -0.7"}
        String timeShift = JsonUtils.getString(params, "time_shift");
        try {
            // The shift is parsed as a float, such as 1.5 or -0.7, and saved. Text that is not a
            // number is ignored and the stored shift is left as it was.
            float shift = Float.valueOf(timeShift);
            PreferencesManager.getInstance().setPushNotificationsTimeShift(activity, shift);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Reply name for promotion events. It can be set by handleExternalPromotionEvent or by
     * handlePromotion's fallback, and it stays set after each send.
     */
    private String handlePromotionCallback;

    @Override
    public void handleExternalPromotionEvent(JSONObject params) {
        logger.debug("handleExternalPromotionEvent called");
        logger.debug("Passed params: " + params.toString());

        // Stores the name used by later handlePromotion calls.
        handlePromotionCallback = JsonUtils.getString(params, "to_be_called");
        if (couponGuid == null && eventType != null) {
        }
    }

    private String handleAppConfigDataCallback;

    /**
     * Native-side half of the app config pairing. The String overload is the other half; whichever
     * runs second sends the config suffix.
     */
    public void handleAppConfigData(JSONObject params) {
        logger.debug("handleAppConfigData called");
        logger.debug("Passed params: " + params.toString());

        this.handleAppConfigDataCallback = JsonUtils.getString(params, "to_be_called");
        // Replies at once only if the suffix is already known; otherwise the String overload
        // replies when the suffix arrives.
        if ((handleAppConfigDataCallback != null) && (appConfigSuffix != null)) {
            sendAppConfigCallback();
        }
    }

    private String couponId;
    private String couponPublisherId;
    private String couponGuid;
    private String eventType;
    private String action;

    /**
     * Stores the coupon fields and always sends a reply at once.
     */
    public void handlePromotion(String source, String couponId, String couponPublisherId, String couponGuid, String adref, String pushType, String action) {
        // The source and adref are not kept; the push type is sent as the coupon's type.
        this.couponId = couponId;
        this.couponPublisherId = couponPublisherId;
        this.couponGuid = couponGuid;
        eventType = pushType;
        this.action = action;

        logger.debug("handlePromotion called");
        // When no native name has been registered yet, the reply goes to
        // "handleExternalPromotionEvent". That name then stays in the field for later promotions.
        if (handlePromotionCallback != null) {
            sendCouponCallback();
        } else {
            logger.debug("handlePromotionCallback == null called");
            logger.debug("trying to create feedback for handleExternalPromotionEvent");
            handlePromotionCallback = "handleExternalPromotionEvent";
            sendCouponCallback();
        }

    }

    private String appConfigSuffix;

    /**
     * A null suffix is stored but sends nothing. A non-null one is sent only once a native name is
     * registered.
     */
    public void handleAppConfigData(String appConfigSuffix) {
        this.appConfigSuffix = appConfigSuffix;
        if ((handleAppConfigDataCallback != null) && (appConfigSuffix != null)) {
            sendAppConfigCallback();
        }
    }

    /**
     * The reply name is not cleared, so each new non-null suffix triggers another reply to the
     * same name.
     */
    private void sendAppConfigCallback() {
        String json = "{\"config_suffix\" : \"" + appConfigSuffix + "\"}";
        sendNativeCallback(handleAppConfigDataCallback, json);
    }

    /**
     * Null coupon fields become "" in the JSON, but action is concatenated directly, so a null
     * action appears as the text null.
     */
    private void sendCouponCallback() {
        String couponIdValue = couponId != null ? couponId : "";
        String couponPublisherIdValue = couponPublisherId != null ? couponPublisherId : "";
        String couponGuidValue = couponGuid != null ? couponGuid : "";
        String eventTypeValue = eventType != null ? eventType : "";
        String json = "{\"couponId\" : \"" + couponIdValue + "\",\"couponPublisherId\" : \""
                + couponPublisherIdValue + "\",\"type\" : \"" + eventTypeValue + "\",\"couponGuid\" : \""
                + couponGuidValue + "\",\"action\" : \"" + action + "\"}";
        sendNativeCallback(handlePromotionCallback, json);
        // Everything except couponGuid is reset after sending; couponGuid keeps its last value.
        couponId = null;
        couponPublisherId = null;
        eventType = null;
        action = null;
    }

    @Override
    public void requestForPrice(JSONObject params) {
        logger.debug("requestForPrice called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        JSONArray skus = JsonUtils.getArray(params, "productIds");
        if ((skus != null) && (skus.length() > 0) && getBillingProvider().isBillingSupported()) {
            final ArrayList<String> skusList = new ArrayList<String>();
            // Elements that cannot be read are skipped, so skusList may be shorter than the input
            // array.
            for (int i = 0; i < skus.length(); i++) {
                try {
                    skusList.add(skus.get(i).toString());
                } catch (JSONException e) {
                }
            }
            getBillingProvider().getSkuDetailsAsync(BillingClient.SkuType.INAPP, skusList, new BillingProvider.SkuDetailsCallback() {
                @Override
                public void onSkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
                    List<String> skuDetailsJsons = new LinkedList<String>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Each details object's toString begins with "SkuDetails: " followed by
                        // its JSON. Cutting off that prefix leaves the JSON text that
                        // handleRequestForPriceResponse parses.
                        String prodDetailToParse = skuDetails.toString().substring("SkuDetails: ".length());
                        skuDetailsJsons.add(prodDetailToParse);
                    }
                    handleRequestForPriceResponse(callbackCPPMethod, skusList, skuDetailsJsons);
                }
            });
        } else {
            handleRequestForPriceResponse(callbackCPPMethod, null, null);
        }
    }

    /**
     * Turns the raw details JSON strings into one response. The currency code is taken from the
     * first product that parses. A product with price_amount_micros 990000 becomes
     * "sku":{"price":"0.99","formatted":"<price text>"}. Entries missing any required key are
     * skipped. A null or empty list keeps the reply as "{}".
     */
    private void handleRequestForPriceResponse(String callbackCPPMethod, ArrayList<String> skusList, List<String> skuDetailsJsons) {
        StringBuilder cropedProducts = new StringBuilder();
        String currencyCode = null;
        String currencySymbol = "";
        String resultJson = "{}";
        if ((skuDetailsJsons != null) && (skuDetailsJsons.size() > 0)) {
            for (String skuDetailsJson : skuDetailsJsons) {
                try {
                    JSONObject prod = new JSONObject(skuDetailsJson);
                    String sku = prod.getString("productId");
                    String formatedPrice = prod.getString("price");
                    long priceMicros = prod.getLong("price_amount_micros");
                    double price = (double) priceMicros / 1000000;

                    if (currencyCode == null) {
                        currencyCode = prod.getString("price_currency_code");
                    }

                    cropedProducts.append('\"');
                    cropedProducts.append(sku);
                    cropedProducts.append('\"');
                    cropedProducts.append(':');
                    cropedProducts.append("{\"price\":\"");
                    cropedProducts.append(Double.toString(price));
                    cropedProducts.append("\",");
                    cropedProducts.append("\"formatted\":\"");
                    cropedProducts.append(formatedPrice);
                    cropedProducts.append("\"");
                    cropedProducts.append("},");
                } catch (JSONException e) {
                }
            }

            if (currencyCode != null) {
                // The symbol comes from java.util.Currency for the first product's code; if no
                // product parsed, both code and symbol stay "".
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
            } else {
                currencyCode = "";
            }

            if (cropedProducts.length() > 0) {
                // Each product entry ends with a comma, so the last one is trimmed to keep the
                // object valid.
                cropedProducts = new StringBuilder(cropedProducts.substring(0, cropedProducts.length() - 1));
            }

            // The first call builds the response without "raw". The second call embeds that text
            // as "raw" inside the final response.
            String prodJson = createProductsResponse(currencyCode, currencySymbol, cropedProducts.toString(), null);
            resultJson = createProductsResponse(currencyCode, currencySymbol, cropedProducts.toString(), prodJson);
        }

        sendNativeCallback(callbackCPPMethod, resultJson);
    }

    /**
     * "serviceActive" is written as an unquoted boolean from isInitialized. When skuDetailsJsons
     * is given, its double quotes become single quotes so the text fits inside one quoted JSON
     * string.
     */
    private String createProductsResponse(String currencyCode, String currencySymbol, String products, String skuDetailsJsons) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"currencyCode\"");
        sb.append(':');
        sb.append('\"');
        sb.append(currencyCode);
        sb.append('\"');
        sb.append(',').append(' ');
        sb.append('\"');
        sb.append("currencySymbol");
        sb.append('\"');
        sb.append(':');
        sb.append('\"');
        sb.append(currencySymbol);
        sb.append('\"');
        sb.append(',').append(' ');
        sb.append('\"');
        sb.append("products");
        sb.append('\"');
        sb.append(':');
        sb.append('{');
        sb.append(products);
        sb.append('}');
        sb.append(',').append(' ');
        sb.append('\"');
        sb.append("serviceActive");
        sb.append('\"');
        sb.append(':');
        sb.append(getBillingProvider().isInitialized());
        if (skuDetailsJsons != null) {
            sb.append(',').append(' ');
            sb.append('\"');
            sb.append("raw");
            sb.append('\"');
            sb.append(':');
            sb.append('\"');
            sb.append(skuDetailsJsons.replace('\"', '\''));
            sb.append('\"');
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void finishPurchaseTransaction(JSONObject params) {

        final String transactionId = JsonUtils.getString(params, "transactionId");
        if ((transactionId != null) && !transactionId.isEmpty()) {
            getBillingProvider().queryPurchases(new BillingProvider.QueryPurchasesCallback() {
                                                    @Override
                                                    public void onQueryPurchasesResult(int resultCode, List<Purchase> purchases) {
                                                        if (resultCode == BillingClient.BillingResponse.OK && (purchases != null) && !purchases.isEmpty()) {
                                                            for (Purchase purchase : purchases) {
                                                                // The id is compared through
                                                                // getExternalTransactionId, the same function that
                                                                // produced "externalTransactionId" in purchase
                                                                // replies, so ids round-trip.
                                                                if (transactionId.equals(getExternalTransactionId(purchase))) {
                                                                    getBillingProvider().consumePurchase(purchase.getPurchaseToken(), null);
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
            );
        }

    }

    /**
     * Interstitial to show again after a purchase flow; every purchase result clears it, and
     * restoreLastInterstitial shows it only if loaded.
     */
    private InterstitialAd inAppInterstitialToRestore;

    @Override
    public void executePurchase(JSONObject params) {
        logger.debug("executePurchase called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        String sku = JsonUtils.getString(params, "purchaseId");
        final String payload = JsonUtils.getString(params, "internalOrderId");

        getBillingProvider().getSkuDetailsAsync(BillingClient.SkuType.INAPP, Arrays.asList(sku), new BillingProvider.SkuDetailsCallback() {
            @Override
            public void onSkuDetailsResult(int resultCode, List<SkuDetails> skuDetails) {
                if (resultCode == BillingClient.BillingResponse.OK && (skuDetails != null) && !skuDetails.isEmpty()) {
                    SkuDetails requestedSkuDetails = skuDetails.get(0);
                    final String properSku = requestedSkuDetails.getSku();
                    getBillingProvider().purchase(properSku, BillingClient.SkuType.INAPP, new BillingProvider.PurchaseCallback() {
                        @Override
                        public void onPurchaseResult(int resultCode, List<Purchase> list) {
                            if ((list != null) && !list.isEmpty()) {
                                // The quick path applies only when exactly one purchase comes back
                                // and its sku equals the requested one. Any other non-empty result
                                // fetches details for all returned skus and replies with both
                                // lists.
                                if (list.size() == 1) {
                                    Purchase purchase = list.get(0);
                                    String sku = purchase.getSku();
                                    if (properSku.equals(sku)) {
                                        sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, Arrays.asList(purchase), Arrays.asList(requestedSkuDetails), payload));
                                        inAppInterstitialToRestore = null;
                                        return;
                                    }
                                }
                                final List<Purchase> purchases = list;
                                List<String> skus = new LinkedList<String>();
                                for (Purchase purchase : list) {
                                    String sku = purchase.getSku();
                                    skus.add(sku);
                                }
                                getBillingProvider().getSkuDetailsAsync(BillingClient.SkuType.INAPP, skus, new BillingProvider.SkuDetailsCallback() {
                                    @Override
                                    public void onSkuDetailsResult(int resultCode, List<SkuDetails> skuDetails) {
                                        sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, purchases, skuDetails, payload));
                                        inAppInterstitialToRestore = null;
                                    }
                                });
                            } else {
                                // With no purchases returned, the reply still lists the requested
                                // product's details, with empty purchase fields and the billing
                                // result code.
                                sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, null, skuDetails, payload));
                                inAppInterstitialToRestore = null;
                            }
                        }
                    });
                } else {
                    // A failed or empty details lookup replies with no purchases or details, only
                    // the result code.
                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, null, null, payload));
                }
            }
        });
    }

    @Override
    public void requestForIncompletePurchases(JSONObject params) {
        logger.debug("requestForIncompletePurchases called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        getBillingProvider().queryPurchases(new BillingProvider.QueryPurchasesCallback() {
            @Override
            public void onQueryPurchasesResult(final int resultCode, final List<Purchase> purchases) {
                if ((purchases != null) && !purchases.isEmpty()) {
                    List<String> skus = new LinkedList<String>();
                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSku();
                        skus.add(sku);
                    }
                    // Purchases and details are later paired by list position in
                    // createPurchasesResultJson; the skus are not matched against each other
                    // there.
                    getBillingProvider().getSkuDetailsAsync(BillingClient.SkuType.INAPP, skus, new BillingProvider.SkuDetailsCallback() {
                        @Override
                        public void onSkuDetailsResult(int resultCode, List<SkuDetails> skuDetails) {
                            sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, purchases, skuDetails, null));
                        }
                    });
                } else {
                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(resultCode, null, null, null));
                }
            }
        });

    }


    /**
     * One item of the purchases array. Every value is written as a quoted string, including the
     * status code and the success flag.
     */
    private String createPurchaseResultJson(int resultCode, Purchase purchase, SkuDetails skuDetail, String payload) {
        return "{" + "\"externalTransactionId\" : \"" + getExternalTransactionId(purchase)
                + "\",\"externalStatusCode\" : \"" + resultCode
                + "\",\"externalStatusCreateDate\" : \"" + getExternalStatusCreateDate(purchase)
                + "\",\"errorMessage\" : \"" + getErrorMessage(resultCode)
                + "\",\"receipt\" : \"" + getReceipt(purchase)
                + "\",\"payload\" : \"" + getPayload(purchase, payload)
                + "\",\"purchaseId\" : \"" + getPurchaseId(purchase, skuDetail)
                + "\",\"price\" : \"" + getPrice(purchase, skuDetail)
                + "\",\"currency\" : \"" + getCurrency(purchase, skuDetail)
                + "\",\"success\" : \"" + isSuccessCode(resultCode) + "\"}";
    }

    /**
     * Pairs the two lists by index and writes max(sizes) items. With 2 purchases and 1 detail, the
     * second item has a purchaseId from the purchase but empty price and currency. With both lists
     * null the array is empty, and "success" reflects only the code.
     */
    private String createPurchasesResultJson(int resultCode, List<Purchase> purchases, List<SkuDetails> skuDetails, String payload) {
        StringBuilder result = new StringBuilder("{");
        result.append("\"success\" : \"").append(isSuccessCode(resultCode)).append("\"");
        result.append(",");
        result.append("\"purchases\" : [");
        int sizePurchases = 0;
        if (purchases != null) {
            sizePurchases = purchases.size();
        }
        int sizeSkuDetails = 0;
        if (skuDetails != null) {
            sizeSkuDetails = skuDetails.size();
        }
        int count = Math.max(sizePurchases, sizeSkuDetails);
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                result.append(",");
            }
            Purchase purchase = null;
            if (i < sizePurchases) {
                purchase = purchases.get(i);
            }
            SkuDetails skuDetail = null;
            if (i < sizeSkuDetails) {
                skuDetail = skuDetails.get(i);
            }
            String purchaseItemJson = createPurchaseResultJson(resultCode, purchase, skuDetail, payload);
            result.append(purchaseItemJson);
        }
        result.append("]}");
        return result.toString();
    }

    // Billing response codes of the Play billing library
    private String getErrorMessage(int resultCode) {
        String result;
        // Maps each known billing response code to a fixed text for "errorMessage"; codes outside
        // the listed ones get the generic unknown text.
        switch (resultCode) {
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                result = "Billing API version is not supported for the type requested";
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                result = "Invalid arguments provided to the API";
                break;
            case BillingClient.BillingResponse.ERROR:
                result = "Fatal error during the API action";
                break;
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                result = "Requested feature is not supported by Play Store on the current device.";
                break;
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                result = "Failure to purchase since item is already owned";
                break;
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                result = "Failure to consume since item is not owned";
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                result = "Requested product is not available for purchase";
                break;
            case BillingClient.BillingResponse.OK:
                result = "Success";
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                result = "Play Store service is not connected now - potentially transient state.";
                break;
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                result = "Network connection is down";
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                result = "User pressed back or canceled a dialog";
                break;
            default:
                result = "Unknown error (code out of known BillingClient.BillingResponse values)";
                break;

        }
        return result;
    }

    /**
     * Prefers the order id. Otherwise it uses the purchase token's text before the first dot, so a
     * token "abc.def" gives "abc". A null purchase gives "".
     */
    private String getExternalTransactionId(Purchase purchase) {
        String result = "";
        if ((purchase != null) && (purchase.getOrderId() != null) && !purchase.getOrderId().isEmpty()) {
            result = purchase.getOrderId();
        } else if ((purchase != null) && (purchase.getPurchaseToken() != null) && !purchase.getPurchaseToken().isEmpty()) {
            String[] parts = purchase.getPurchaseToken().split("\\.");
            if (parts.length > 0) {
                result = parts[0];
            }
        }

        return result;
    }

    /**
     * Formats the purchase time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's default
     * time zone. A time of zero or less, or no purchase, gives "".
     */
    private String getExternalStatusCreateDate(Purchase purchase) {
        String result = "";
        if ((purchase != null) && (purchase.getPurchaseTime() > 0)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date resultdate = new Date(purchase.getPurchaseTime());
            result = sdf.format(resultdate);
        }

        return result;
    }

    private String getReceipt(Purchase purchase) {
        if ((purchase != null) && (purchase.getPurchaseToken() != null)) {
            return purchase.getPurchaseToken();
        }
        return "";
    }

    /**
     * Uses the purchase's sku when the purchase has a token; otherwise it uses the sku from the
     * details, which is the case for items with no purchase.
     */
    private String getPurchaseId(Purchase purchase, SkuDetails skuDetail) {
        if ((purchase != null) && (purchase.getPurchaseToken() != null)) {
            return purchase.getSku();
        } else if (skuDetail != null) {
            return skuDetail.getSku();
        }
        return "";
    }

    /**
     * Price comes only from the details, micros divided by one million, so 1990000 gives "1.99".
     * Items without details get "".
     */
    private String getPrice(Purchase purchase, SkuDetails skuDetail) {
        if (skuDetail != null) {
            return String.valueOf((double) skuDetail.getPriceAmountMicros() / 1000000);
        } else {
            return "";
        }
    }

    private String getCurrency(Purchase purchase, SkuDetails skuDetail) {
        if (skuDetail != null) {
            return String.valueOf(skuDetail.getPriceCurrencyCode());
        }
        return "";
    }

    /**
     * Returns the caller's payload, so executePurchase's internalOrderId is echoed; a null payload
     * appears as the text null.
     */
    private String getPayload(Purchase purchase, String payload) {
        return payload;
    }

    // Both OK and ITEM_ALREADY_OWNED count as success
    private boolean isSuccessCode(int resultCode) {
        return resultCode == BillingClient.BillingResponse.OK || resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
    }

    @Override
    public void trackGAEvent(JSONObject params) {
        logger.debug("trackGAEvent called");
        logger.debug("Passed params: " + params.toString());

        String category = JsonUtils.getString(params, "category");
        String label = JsonUtils.getString(params, "label");

        String interval = JsonUtils.getString(params, "interval");
        if (interval != null) {
            String name = JsonUtils.getString(params, "name");
            GATracker.getInstance().trackTimingEvent(category, (long) Double.parseDouble(interval), name, label);
        } else {
            String action = JsonUtils.getString(params, "action");
            String value = JsonUtils.getString(params, "value");

            JSONObject customValues = JsonUtils.getObject(params, "customValues");

            // "value" must parse as a whole number; "3.5" or "abc" is sent as a null value rather
            // than dropping the event.
            if (value != null) {
                Long longValue = null;
                try {
                    longValue = Long.valueOf(value);
                } catch (NumberFormatException e) {
                }
                GATracker.getInstance().trackEvent(category, action, label, longValue, customValues);
            } else {
                GATracker.getInstance().trackEvent(category, action, label, null, customValues);
            }
        }
    }

    @Override
    public void trackAppsFlyerEvent(JSONObject params) {
        logger.debug("trackAppsFlyerEvent called");
        logger.debug("Passed params: " + params.toString());

        String eventName = JsonUtils.getString(params, "name");

        JSONObject jsonValue;
        try {
            jsonValue = params.getJSONObject("value");
            Map<String, Object> dataMap = JsonUtils.jsonToMap(jsonValue);
            AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), eventName, dataMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupCoolaTracker(JSONObject params) {
        logger.debug("setupCoolaTracker called");
        logger.debug("Passed params: " + params.toString());

        String coolaKey = JsonUtils.getString(params, "coolaKey");
        CoolaTracker.getInstance().setupTracker(activity, coolaKey);
    }

    @Override
    public void trackCoolaEvent(JSONObject params) {
        logger.debug("trackCoolaEvent called");
        logger.debug("Passed params: " + params.toString());

        String name = JsonUtils.getString(params, "eventName");
        String userId = JsonUtils.getString(params, "UserId");

        params.remove("eventName");
        params.remove("UserId");
        params.remove("to_be_called");

        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = null;
            try {
                val = params.get(key);
            } catch (JSONException e) {
            }
            if (val instanceof String && ((String) val).equalsIgnoreCase("null")) {
                try {
                    params.put(key, JSONObject.NULL);
                } catch (JSONException e) {
                }
            }
        }

        // The player id is read only for the debug log.
        long playerID = NativeCodeReader.getUserID();
        logger.debug("ActivePlayerID = " + playerID);

        CoolaTracker.getInstance().trackEvent(name, userId, params);

        String sendFBAppEvent = null;
        try {
            // A missing "sendFBAppEvent" key leaves the string null, which Boolean.parseBoolean
            // treats as false. Only "true", in any case, sends the extra event.
            sendFBAppEvent = params.getString("sendFBAppEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Boolean.parseBoolean(sendFBAppEvent)) {
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(activity);

            // Only attributes that are still strings go into the Facebook bundle, so numbers and
            // JSONObject.NULL entries are left out. The "sendFBAppEvent" key itself is included.
            Bundle bundle = new Bundle();
            Iterator<String> paramsKeysIterator = params.keys();
            while (paramsKeysIterator.hasNext()) {
                String key = paramsKeysIterator.next();

                Object value = null;
                try {
                    value = params.get(key);
                } catch (JSONException e) {
                }

                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                }

            }
            if (userId != null) {
                bundle.putString("userId", userId);
            }
            appEventsLogger.logEvent(name, bundle);
        }
    }

    @Override
    public void addCrashlyticsKeys(JSONObject params) {

        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = null;
            try {
                val = params.get(key);
            } catch (JSONException e) {
            }
            if (val instanceof String && ((String) val).equalsIgnoreCase("null")) {
                try {
                    params.put(key, JSONObject.NULL);
                } catch (JSONException e) {
                }
            }

            // val still holds the value read before the "null" replacement, so a "null" string is
            // passed on as that text.
            if (val instanceof String) {
                Crashlytics.setString(key, (String) val);
            } else if (val instanceof Boolean) {
                Crashlytics.setBool(key, (Boolean) val);
            } else if (val instanceof Double) {
                Crashlytics.setDouble(key, (Double) val);
            } else if (val instanceof Float) {
                Crashlytics.setFloat(key, (Float) val);
            } else if (val instanceof Integer) {
                Crashlytics.setInt(key, (Integer) val);
            }
        }
    }

    @Override
    public void openLinkNatively(JSONObject params) {
        logger.debug("openLinkNatively called");
        logger.debug("Passed params: " + params.toString());

        String link = JsonUtils.getString(params, "link");
        // The link is opened with whatever app handles ACTION_VIEW for its URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(browserIntent);
    }

    @Override
    public void shareNative(JSONObject params) {
        logger.debug("shareNative called");
        logger.debug("Passed params: " + params.toString());

        // Sends the "body" as plain text through a chooser; any failure to start it shows a short
        // toast instead of throwing.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, JsonUtils.getString(params, "body"));
        try {
            activity.startActivity(
                    Intent.createChooser(sendIntent, "Share with"));

        } catch (Exception ex) {
            Toast.makeText(activity, "Sharing failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void shareWithWhatsApp(JSONObject params) {
        logger.debug("shareWithWhatsApp called");
        logger.debug("Passed params: " + params.toString());

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Limits the share to the WhatsApp package; if it cannot be started, the toast says it is
        // not installed.
        sendIntent.setPackage("com.whatsapp");

        sendIntent.putExtra(Intent.EXTRA_TEXT, JsonUtils.getString(params, "body"));

        try {
            activity.startActivity(
                    Intent.createChooser(sendIntent, "Share with"));

        } catch (Exception ex) {
            Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void shareWithTwitter(JSONObject params) {
    }

    @Override
    public void openNativeSmsComposer(JSONObject params) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The "sms:" URI has no recipient, so the user picks one; the text goes in the "sms_body"
        // extra.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", JsonUtils.getString(params, "body"));
        activity.startActivity(sendIntent);
    }

    @Override
    public void openNativeMailComposer(JSONObject params) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // All recipients are joined into one comma-separated string and passed as a single array
        // element, so ["a@x","b@x"] becomes {"a@x,b@x"}.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{convertJsonArrayToCommaSeparatedString(JsonUtils.getArray(params, "to"))});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, JsonUtils.getString(params, "subject"));
        // The body is parsed as HTML, so tags are turned into styled text rather than sent
        // literally.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(JsonUtils.getString(params, "body")));

        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty until the first getNetworkStatus call; the name stored then receives every later
     * status change.
     */
    private String networkStatusCallbackName;

    @Override
    public void getNetworkStatus(JSONObject params) {

        if (networkStatusCallbackName.isEmpty()) {
            networkStatusCallbackName = JsonUtils.getString(params, "to_be_called");
            BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        handleNetworkStatus();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activity.registerReceiver(networkStateReceiver, filter);
        }

        handleNetworkStatus();

    }

    /**
     * Reports "wifi", "cellular" or "offline". A connection of any other type, such as ethernet,
     * sends an empty status. Nothing is sent before a name is stored.
     */
    public void handleNetworkStatus() {
        if (!networkStatusCallbackName.isEmpty()) {
            String status = "";
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = "wifi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    status = "cellular";
                }
            } else {
                status = "offline";
            }

            sendNativeCallback(networkStatusCallbackName,
                    "{\"status\":\"" + status + "\"}");
        }
    }

    @Override
    public void handlePendingRequestChanged(JSONObject params) {
        String callbackName = JsonUtils.getString(params, "to_be_called");
        Integer requestsCount = Integer.valueOf(JsonUtils.getString(params, "requests_count"));
        sendNativeCallback(callbackName, "{\"success\":\"false\"}");
    }

    @Override
    public void safeInsetArea(JSONObject params) {
        String callbackName = JsonUtils.getString(params, "to_be_called");

        sendNativeCallback(callbackName, "{\"left\":\"0\",\"right\":\"0\",\"top\":\"0\",\"bottom\":\"0\",\"width\":\"0\",\"height\":\"0\"}");
    }

    @Override
    public void initAdsSdk(JSONObject params) {
        logger.debug("AdSdk initAdsSdk called");
        String ironSourceAppId = JsonUtils.getString(params, "ironSourceAppId");
        String kLFGDeviceIdKey = JsonUtils.getString(params, "kLFGDeviceIdKey");
        logger.debug("AdSdk initAdsSdk parameters: (ironSourceAppId: '" + ironSourceAppId + "', kLFGDeviceIdKey: '" + kLFGDeviceIdKey + "')");
        interstitialCallbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        startIronSourceInitTask(ironSourceAppId, kLFGDeviceIdKey);
    }

    /**
     * The background step does nothing. onPostExecute runs on the main thread, so IronSource is
     * initialized there once the task completes.
     */
    private void startIronSourceInitTask(final String ironSourceAppId, final String kLFGDeviceIdKey) {
        logger.debug("AdSdk startIronSourceInitTask called");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                initIronSource(ironSourceAppId, kLFGDeviceIdKey);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    /**
     * Listeners are registered before init so no early events are missed. When present,
     * kLFGDeviceIdKey becomes the IronSource user id. A "success" result is sent right after init
     * is called, without waiting for any init event.
     */
    private void initIronSource(String ironSourceAppId, String kLFGDeviceIdKey) {
        logger.debug("AdSdk initIronSource called " + ironSourceAppId);

        IronSource.setInterstitialListener(this);
        IronSource.setRewardedVideoListener(this);

        if (kLFGDeviceIdKey != null) {
            IronSource.setUserId(kLFGDeviceIdKey);
        }

        IronSource.init(activity, ironSourceAppId);

        handleInterstitialResult(interstitialCallbackCPPMethod, true);

    }

    /**
     * When true, a ready interstitial is not shown automatically; loadInterstitialAd and
     * onInterstitialAdClosed set it, and showAd clears it.
     */
    private boolean interstitialLoadOnly = false;

    @Override
    public void loadInterstitialAd(JSONObject params) {
        interstitialLoadOnly = true;
        IronSource.loadInterstitial();
    }


    @Override
    public void checkVideoAd(JSONObject params) {
        String isInterstitialStr = JsonUtils.getString(params, "isInterstitial");
        boolean isInterstitial = isInterstitialStr.equals("true");

        String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        boolean isReady = isInterstitial ? IronSource.isInterstitialReady() : IronSource.isRewardedVideoAvailable();
        handleCheckResult(callbackCPPMethod, isReady);
    }

    private String interstitialCallbackCPPMethod;

    @Override
    public void showAd(JSONObject params) {
        logger.debug("AdSdk showAd called");
        logger.debug("AdSdk Passed params: " + params.toString());

        String isInterstitialStr = JsonUtils.getString(params, "isInterstitial");
        boolean isInterstitial = isInterstitialStr.equals("true");
        interstitialCallbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        interstitialLoadOnly = false;

        if (isInterstitial) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else {
                IronSource.loadInterstitial();
            }

        } else {

            // A rewarded video that is not available is not shown, and this call sends no reply.
            if (IronSource.isRewardedVideoAvailable()) {

                String dynamicUserId = JsonUtils.getString(params, "dynamicUserId");
                if (dynamicUserId != null) {
                    IronSource.setDynamicUserId(dynamicUserId);
                }

                IronSource.showRewardedVideo();
            }

        }
    }

    /**
     * Shows the stored interstitial once if it has loaded, then drops it so it is not shown again.
     */
    private void restoreLastInterstitial() {
        if (inAppInterstitialToRestore != null && inAppInterstitialToRestore.isLoaded()) {
            inAppInterstitialToRestore.show();
            inAppInterstitialToRestore = null;
        }

    }

    /**
     * Sends "success" or "failed" with the data of the last rewarded placement, if any, and the
     * last video start and end times. Times never set appear as the text null.
     */
    private void handleInterstitialResult(String key, boolean wasLoaded) {
        String result = "failed";
        logger.debug("AdSdk handleInterstitialResult " + wasLoaded);
        if (wasLoaded) {
            result = "success";
        }

        String placementName = "";
        String rewardName = "";
        String rewardAmount = "";
        if (mPlacement != null) {
            placementName = "" + mPlacement.getPlacementName();
            rewardName = "" + mPlacement.getRewardName();
            rewardAmount = "" + mPlacement.getRewardAmount();
        }

        String lastAd_Start = "" + interstitialAdStart;
        String lastAd_End = "" + interstitialAdEnd;

        String jsonStr = "{\"result\":\"" + result + "\",\"placementName\":\"" + placementName + "\""
                + ",\"rewardName\":\"" + rewardName + "\"" + ",\"rewardAmount\":\"" + rewardAmount + "\""
                + ",\"adStart\":\"" + lastAd_Start + "\"" + ",\"adEnd\":\"" + lastAd_End + "\"" + "}";
        AndroidNDKHelper.SendMessageWithParameters(key, JsonUtils.createJson(jsonStr));
    }


    /**
     * Replies only with "success" or "failed" for checkVideoAd.
     */
    private void handleCheckResult(String key, boolean wasLoaded) {
        String result = "failed";
        logger.debug("AdSdk handleCheckResult " + wasLoaded);
        if (wasLoaded) {
            result = "success";
        }
        String jsonStr = "{\"result\":\"" + result + "\"}";
        AndroidNDKHelper.SendMessageWithParameters(key, JsonUtils.createJson(jsonStr));
    }

    @Override
    public void onRewardedVideoAdOpened() {
        logger.debug("AdSdk onRewardedVideoAdOpened");
    }

    /**
     * The close counts as success only if onRewardedVideoAdRewarded stored a placement first. The
     * placement is then cleared so the next video starts without a reward.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        logger.debug("AdSdk onRewardedVideoAdClosed");

        if (mPlacement != null) {
            handleInterstitialResult(interstitialCallbackCPPMethod, true);
            mPlacement = null;
        } else {
            handleInterstitialResult(interstitialCallbackCPPMethod, false);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        logger.debug("AdSdk onRewardedVideoAvailabilityChanged " + available);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        logger.debug("AdSdk onRewardedVideoAdStarted");
        // Stored as a string of epoch milliseconds for the adStart field of later results.
        interstitialAdStart = "" + System.currentTimeMillis();
    }

    private String interstitialAdStart;
    private String interstitialAdEnd;

    @Override
    public void onRewardedVideoAdEnded() {
        logger.debug("AdSdk onRewardedVideoAdEnded");
        // Stored as a string of epoch milliseconds for the adEnd field of later results.
        interstitialAdEnd = "" + System.currentTimeMillis();
    }

    private Placement mPlacement;

    /**
     * The stored placement is what onRewardedVideoAdClosed uses to decide success, and it supplies
     * the reward fields of that result.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        logger.debug("AdSdk onRewardedVideoAdRewarded " + placement);
        mPlacement = placement;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        logger.debug("AdSdk onRewardedVideoAdShowFailed " + ironSourceError);

        // Reports "failed" to the current ad reply name, along with any placement data still
        // stored.
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }

    @Override
    public void onInterstitialAdClicked() {
        logger.debug("AdSdk onInterstitialAdClicked");
    }

    @Override
    public void onInterstitialAdReady() {
        logger.debug("AdSdk onInterstitialAdReady");

        if (interstitialLoadOnly) {
            return;
        }

        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        logger.debug("AdSdk onInterstitialAdLoadFailed " + ironSourceError);
        // Sends "failed" to the current reply name. This also ends a showAd that was waiting for a
        // load.
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    @Override
    public void onInterstitialAdOpened() {
        logger.debug("AdSdk onInterstitialAdOpened");
    }

    /**
     * Reports success, then preloads the next interstitial in load-only mode so it stays hidden
     * until showAd asks for it.
     */
    @Override
    public void onInterstitialAdClosed() {
        logger.debug("AdSdk onInterstitialAdClosed");
        handleInterstitialResult(interstitialCallbackCPPMethod, true);
        interstitialLoadOnly = true;
        IronSource.loadInterstitial();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        logger.debug("AdSdk onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        logger.debug("AdSdk onInterstitialAdShowFailed " + ironSourceError);
        // Reports "failed" to the current ad reply name.
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    /**
     * Every reply ends up here, handing the name and parsed parameters to AndroidNDKHelper.
     */
    private void sendNativeCallback(String callbackName, JSONObject jsonParams) {
        AndroidNDKHelper.SendMessageWithParameters(callbackName, jsonParams);
    }

    /**
     * Logs each reply at warn level, then parses the string. If JsonUtils.createJson returns null,
     * the reply is dropped without notice.
     */
    private void sendNativeCallback(String callbackName, String jsonParams) {
        logger.warn("Sending: " + callbackName + ", size: " + jsonParams.length() + " with params: " + jsonParams);
        JSONObject paramsObject = JsonUtils.createJson(jsonParams);
        if (paramsObject != null) {
            sendNativeCallback(callbackName, paramsObject);
        }
    }

    /**
     * Joins the array's string elements with commas, so ["a","b"] gives "a,b". Elements that
     * cannot be read as strings are left out.
     */
    private String convertJsonArrayToCommaSeparatedString(JSONArray jsonArray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            String charSequence = null;
            try {
                charSequence = jsonArray.getString(i);
            } catch (JSONException e) {
            }
            if (charSequence != null) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(charSequence);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the non-null elements with commas, writing a comma before each element after index 0.
     */
    private String convertCharSequenceArrayToCommaSeparatedString(CharSequence[] charSequences) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charSequences.length; i++) {
            CharSequence charSequence = charSequences[i];
            if (charSequence != null) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(charSequence);
            }
        }
        return sb.toString();
    }

    /**
     * The one player in use. playSoundFromUrl replaces it, and stopSoundFromUrl releases it and
     * sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;

    @Override
    public void playSoundFromUrl(JSONObject params) {
        stopSoundFromUrl(null);

        String url = JsonUtils.getString(params, "url");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(url);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // Without a source the player stays idle, where prepareAsync would throw.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer openMediaPlayer) {
                openMediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSoundFromUrl(null);
            }
        });
        mediaPlayer.prepareAsync();

    }

    @Override
    public void stopSoundFromUrl(JSONObject params) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void executeAgeGateCheck(JSONObject params) {
        final String callbackName = JsonUtils.getString(params, "to_be_called");
        String ageGateConfig = JsonUtils.getString(params, "ageGateConfig");
        if (ageGateConfig == null) {
            sendNativeCallback(callbackName, "{\"result\":\"0\"}");
        } else {
            JSONObject ageGateConfigJson = JsonUtils.createJson(ageGateConfig);
            if (ageGateConfigJson == null) {
                sendNativeCallback(callbackName, "{\"result\":\"0\"}");
            } else {
                Map<String, Object> ageGateMap = null;
                try {
                    ageGateMap = JsonUtils.toMap(ageGateConfigJson);
                } catch (JSONException e) {
                }
                if (ageGateMap == null) {
                    sendNativeCallback(callbackName, "{\"result\":\"0\"}");
                } else {
                    // The device's country is lowercased, so "DE" becomes "de". The key "DE,AT"
                    // lowercases to "de,at", contains "de", and gives age 16.
                    String locale = activity.getResources().getConfiguration().locale.getCountry();
                    locale = locale.toLowerCase();
                    boolean foundDefinition = false;
                    for (Map.Entry<String, Object> entry : ageGateMap.entrySet()) {
                        String code = entry.getKey();
                        // The first matching entry in the map's iteration order wins, and "all"
                        // matches any country. Which of two matching entries is used therefore
                        // depends on that order.
                        if (code.equalsIgnoreCase("all") || code.toLowerCase().contains(locale)) {
                            final Number age = ((Number) entry.getValue());
                            if (age != null) {
                                foundDefinition = true;
                                proceedToAgeGateCheck(callbackName, age.intValue());
                            } else {
                                sendNativeCallback(callbackName, "{\"result\":\"0\"}");
                            }
                            break;
                        }
                    }
                    if (!foundDefinition) {
                        sendNativeCallback(callbackName, "{\"result\":\"0\"}");
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed with back. Its OK button opens a date picker preset to today,
     * which also cannot be cancelled.
     */
    private void proceedToAgeGateCheck(final String callbackName, final int age) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.agc_dialog_title);
        builder.setMessage(R.string.agc_dialog_message);
        builder.setPositiveButton(R.string.agc_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar today = new GregorianCalendar();
                        Calendar userBirthDay = new GregorianCalendar(year, month, day);
                        // Age is the year difference, minus one if this year's birthday is still
                        // ahead. With a year difference of 18, born on day 20 and today day 10 of
                        // the same month, the age is 17. Months from the picker and Calendar are
                        // both zero-based, so they compare directly.
                        int userAge = today.get(Calendar.YEAR) - userBirthDay.get(Calendar.YEAR);
                        if ((userBirthDay.get(Calendar.MONTH) > today.get(Calendar.MONTH))
                                || (userBirthDay.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                                && userBirthDay.get(Calendar.DATE) > today.get(Calendar.DATE))) {
                            userAge--;
                        }
                        // Passing sends "1". Failing sends no reply and shows the blocking dialog
                        // instead.
                        if (userAge >= age) {
                            sendNativeCallback(callbackName, "{\"result\":\"1\"}");
                        } else {
                            showAgeGateNotPassedDialog(age);
                        }
                    }
                };
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setCancelable(false);
                // Negative button reopens the date picker via this listener
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", this);
                datePickerDialog.show();
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The only button closes the activity and ends the process with System.exit(0), so a failed
     * check never returns to the native side.
     */
    private void showAgeGateNotPassedDialog(int age) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.agc_failed_dialog_title);
        builder.setMessage(activity.getString(R.string.agc_failed_dialog_message, age));
        builder.setPositiveButton(R.string.agc_failed_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                System.exit(0);

            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the phone state request is handled. The pending push id callback is retried whatever
        // the grant results are.
        if (requestCode != OmgFortune.PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            return;
        }
        completePushIdCallback();
    }

    /**
     * Every billing call goes through this getter to the one BillingAdapter created in the
     * constructor.
     */
    private BillingProvider getBillingProvider() {
        return billingProvider;
    }

}

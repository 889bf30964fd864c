/*
 * Declares operations that a caller can invoke on an implementing class. Each operation takes its
 * arguments as one JSONObject and returns nothing, so any result has to reach the caller by some
 * other route. The interface is package-private, so only classes in the helper package can
 * implement or reference it. The keys each JSONObject must carry are decided by the
 * implementation, not here.
 */
package com.raldatix.omgfortune.helper;

import org.json.JSONObject;

interface NativelyAcessible {

    void initAdsSdk(JSONObject args);

    void loadInterstitialAd(JSONObject args);

    void showAd(JSONObject args);

    void checkVideoAd(JSONObject args);

    void handlePendingRequestChanged(JSONObject args);

    void verifyPublishPermissions(JSONObject args);

    void requestPublishPermissions(JSONObject args);

    void updateFacebookToken(JSONObject args);

    void disconnectFromNativeFacebook(JSONObject args);

    void connectToNativeFacebook(JSONObject args);

    void setupCoolaTracker(JSONObject args);

    void trackCoolaEvent(JSONObject args);

    /**
     * Query-like methods such as this one, getApplicationVersion and safeInsetArea still return
     * void, so their answers cannot come back as a return value.
     */
    void getNetworkStatus(JSONObject args);

    void playSoundFromUrl(JSONObject args);

    void stopSoundFromUrl(JSONObject args);

    void scheduleLocalNotification(JSONObject args);

    void cancelLocalNotifications(JSONObject args);

    void registerForNotifications(JSONObject args);

    void unregisterFromNotifications(JSONObject args);

    void requestDeviceTokens(JSONObject args);

    void getApplicationVersion(JSONObject args);

    void addCrashlyticsKeys(JSONObject args);

    void checkUserLike(JSONObject args);

    void shareGameEvent(JSONObject args);

    /**
     * Purchase-related methods appear alongside requestForIncompletePurchases, requestForPrice and
     * finishPurchaseTransaction further down. The interface itself imposes no call order among
     * them.
     */
    void executePurchase(JSONObject args);

    void executeAgeGateCheck(JSONObject args);

    void handleExternalPromotionEvent(JSONObject args);

    void getFacebookFriends(JSONObject args);

    void invitableFacebookFriends(JSONObject args);

    void inviteFacebookFriendsDialog(JSONObject args);

    void setNotificationsTimeShift(JSONObject args);

    void sendGiftToFacebookFriends(JSONObject args);

    void removeGiftRequests(JSONObject args);

    void requestForIncompletePurchases(JSONObject args);

    void requestForPrice(JSONObject args);

    void finishPurchaseTransaction(JSONObject args);

    void shareWithFacebook(JSONObject args);

    void shareWithTwitter(JSONObject args);

    void shareWithWhatsApp(JSONObject args);

    void safeInsetArea(JSONObject args);

    void showRateUsPopup(JSONObject args);

    void openLinkNatively(JSONObject args);

    void openNativeSmsComposer(JSONObject args);

    void openNativeMailComposer(JSONObject args);

    void shareNative(JSONObject args);

    void trackGAEvent(JSONObject args);

    void trackAppsFlyerEvent(JSONObject args);

    void sendSCNGraphAction(JSONObject args);
}

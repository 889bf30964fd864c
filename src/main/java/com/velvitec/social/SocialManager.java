/*
 * A singleton front for the social features. Every call, from login to gifts and posts, is passed
 * straight to the one FacebookManager it owns, so all these flows share that manager's state. The
 * hosting activity's results reach the manager only through onActivityResult.
 */
package com.velvitec.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvitec.social.facebook.FacebookManager;
import com.velvitec.social.facebook.FacebookManager.FacebookManagerCompletionAction;

import org.json.JSONArray;

/**
 * The game's one way into the social networks; each call goes to the network's manager.
 */
public class SocialManager {
    private static SocialManager instance = null;
    /**
     * Made along with the singleton and never replaced, so every call shares it.
     */
    private final FacebookManager facebookManager = new FacebookManager();

    public enum SocialServiceType {
        /**
         * Facebook is the only network listed.
         */
        FACEBOOK
    }

    private SocialManager() {
    }

    public static SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result on, whatever its request code.
        facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    public void connectToFacebook(Activity activity, String permissions, FacebookManagerCompletionAction action) {
        facebookManager.connectToFacebook(activity, permissions, action);
    }

    public void logoutFromSocialNetwork(Activity activity, SocialServiceType type) {
        facebookManager.logout(activity);
    }

    public void updateFacebookToken(Activity activity, FacebookManagerCompletionAction action) {
        // A token refresh is done by asking FacebookManager for the Facebook id.
        facebookManager.requestFacebookId(activity, action);
    }

    public void requestPublishPermissinons(Activity activity, FacebookManagerCompletionAction action) {
        facebookManager.requestPublishPermission(activity, action);
    }

    public void verifyPublishPermissions(Activity activity, FacebookManagerCompletionAction action) {
        facebookManager.verifyPublishPermissions(activity, action);
    }

    public void checkUserLike(Activity activity, FacebookManagerCompletionAction action) {
        facebookManager.checkUserLike(activity, action);
    }

    public void getFacebookFriends(Activity activity, FacebookManagerCompletionAction action) {
        facebookManager.getFacebookFriends(activity, action);
    }

    public void inviteFacebookFriends(Activity activity, FacebookManagerCompletionAction action) {
        // Goes to inviteableFacebookFriends. The dialog with a title and a message is
        // inviteFacebookFriendsDialog, below.
        facebookManager.inviteableFacebookFriends(activity, action);
    }

    public void inviteFacebookFriendsDialog(Activity activity, String title, String message, String recipients,
                                            FacebookManagerCompletionAction action) {
        facebookManager.inviteFacebookFriendsDialog(activity, title, message, recipients, action);
    }

    public void sendGiftToFacebookFriends(Activity activity, String friendIds, FacebookManagerCompletionAction action) {
        // The third argument is always false from here.
        facebookManager.sendGiftToFacebookFriends(activity, friendIds, false, action);
    }

    public void removeGiftRequests(Activity activity, JSONArray requestIds) {
        // Takes no completion action, so the caller gets no result.
        facebookManager.removeGiftRequests(activity, requestIds);
    }

    public void sendFacebookGraphUrl(Activity activity, String url, FacebookManagerCompletionAction action) {
        facebookManager.sendGraphUrl(activity, url, action);
    }

    public void silentPostToFacebook(Activity activity, Bundle params, FacebookManagerCompletionAction action) {
        // Takes ready-made post parameters, while postToFacebook below takes a message and a link.
        facebookManager.silentPost(activity, params, action);
    }

    public void postToFacebook(Activity activity, String message, String link, FacebookManagerCompletionAction action) {
        facebookManager.post(activity, message, link, action);
    }
}

/*
 * Robolectric tests for the game's Facebook bridge, driven the way the game layer drives it.
 * Game.call sends a named bridge call with a JSON argument whose "to_be_called" names the reply,
 * and Game.received reads back the JSON reply under that name. When the bridge starts a Facebook
 * screen for a result, answer() plays the user's side by feeding a result Intent back to the
 * activity. Graph calls are steered through GraphRequest.responses, keyed by exact graph path, and
 * checked through GraphRequest.executed. The exact-string assertions rely on org.json keeping keys
 * in insertion order, so they also pin the order in which the bridge builds each reply.
 */
package com.velvitec.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.raldatix.omgfortune.Game;
import com.raldatix.omgfortune.OmgFortune;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Launched fresh in setUp for every test; answer() reads the screens started from it.
     */
    private OmgFortune activity;

    @Before
    public void setUp() {
        // The current token and GraphRequest's lists are static, so they are reset before each
        // test, or a session or canned answer from an earlier test would carry over; the token is
        // cleared before launch so the game starts with no session.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.responses.clear();
        GraphRequest.executed.clear();
        activity = Game.launch();
    }

    /** The Facebook screen the game started, answered as the user does; returns what it was given. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next screen started for a result; if the call started none this is null and
        // the next line throws NullPointerException, so use this only after a call that must open
        // a screen.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        // Idling after the result lets the bridge finish handling the answer before the caller
        // asserts on Game.received.
        Game.idle();
        return screen.intent;
    }

    /** What the login screen gives back when user 42 grants these permissions. */
    private static Intent loggedIn(String token, String... granted) {
        // The user id is always "42", and the granted list, not what was asked for, is what the
        // answer reports as granted, so a test can grant more or less than the call requested.
        return new Intent().putExtra("access_token", token).putExtra("user_id", "42")
                .putStringArrayListExtra("granted_permissions", new ArrayList<String>(Arrays.asList(granted)));
    }

    /**
     * Always asks only for public_profile; the granted arguments decide which permissions the
     * session ends up with, which decides whether later calls must open a permission screen.
     */
    private void logIn(String... granted) throws Exception {
        Game.call("connectToNativeFacebook", "{\"to_be_called\":\"login\",\"permissions\":\"public_profile\"}");
        answer(Activity.RESULT_OK, loggedIn("EAAB", granted));
    }

    @Test
    public void connectGivesTheTokenAndUserIdOrTheCancel() throws Exception {
        // The comma-separated permissions string reaches the login screen as a list:
        // "public_profile,user_friends" becomes [public_profile, user_friends].
        Game.call("connectToNativeFacebook", "{\"to_be_called\":\"login\",\"permissions\":\"public_profile,user_friends\"}");
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals("com.facebook.LOGIN", screen.getAction());
        assertEquals(Arrays.asList("public_profile", "user_friends"), screen.getStringArrayListExtra("permissions"));
        // A cancel still replies with the data object, but with an empty token and user id and
        // error "cancelled".
        assertEquals("{\"error\":\"cancelled\",\"data\":{\"accessToken\":\"\",\"userId\":\"\"}}", Game.received("login").toString());

        logIn("public_profile");
        // Success replies with an empty error string rather than leaving the error key out.
        assertEquals("{\"error\":\"\",\"data\":{\"accessToken\":\"EAAB\",\"userId\":\"42\"}}", Game.received("login").toString());
    }

    @Test
    public void updateAndDisconnect() throws Exception {
        logIn("public_profile");
        Game.call("updateFacebookToken", "{\"to_be_called\":\"token\"}");
        assertEquals("EAAB", Game.received("token").getJSONObject("data").getString("accessToken"));
        assertEquals("42", Game.received("token").getJSONObject("data").getString("userId"));

        Game.call("disconnectFromNativeFacebook", "{\"to_be_called\":\"bye\"}");
        // Disconnect replies with an empty object and drops the current token; a later update then
        // answers with an empty accessToken rather than failing.
        assertEquals("{}", Game.received("bye").toString());
        assertNull(AccessToken.getCurrentAccessToken());
        Game.call("updateFacebookToken", "{\"to_be_called\":\"token\"}");
        assertEquals("", Game.received("token").getJSONObject("data").getString("accessToken"));
    }

    @Test
    public void publishPermissionsAndTheLikeNeedASession() throws Exception {
        // With no session, these three calls reply {"reopen":1} at once and open no screen.
        Game.call("verifyPublishPermissions", "{\"to_be_called\":\"verify\"}");
        assertEquals("{\"reopen\":1}", Game.received("verify").toString());
        Game.call("requestPublishPermissions", "{\"to_be_called\":\"publish\"}");
        assertEquals("{\"reopen\":1}", Game.received("publish").toString());
        Game.call("checkUserLike", "{\"to_be_called\":\"like\"}");
        assertEquals("{\"reopen\":1}", Game.received("like").toString());

        logIn("public_profile");
        Game.call("verifyPublishPermissions", "{\"to_be_called\":\"verify\"}");
        assertEquals("{\"authorized\":1}", Game.received("verify").toString());
        // Asking for publish permission opens the login screen for publish_actions alone; a cancel
        // replies success 0, and an answer granting it replies success 1.
        Game.call("requestPublishPermissions", "{\"to_be_called\":\"publish\"}");
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra("permissions"));
        assertEquals("{\"success\":0}", Game.received("publish").toString());
        Game.call("requestPublishPermissions", "{\"to_be_called\":\"publish\"}");
        answer(Activity.RESULT_OK, loggedIn("EAAD", "publish_actions"));
        assertEquals("{\"success\":1}", Game.received("publish").toString());
        Game.call("checkUserLike", "{\"to_be_called\":\"like\"}");
        // With no canned response for the likes path the reply is result 0; a data list holding
        // the page id gives result 1. This path has no leading slash, unlike the friends paths
        // below, and the map key must match exactly.
        assertEquals("{\"result\":0}", Game.received("like").toString());
        GraphRequest.responses.put("me/likes/415093985215721", "{\"data\":[{\"id\":\"415093985215721\"}]}");
        Game.call("checkUserLike", "{\"to_be_called\":\"like\"}");
        assertEquals("{\"result\":1}", Game.received("like").toString());
    }

    @Test
    public void friendsListsAskForTheFriendsPermissionWhenMissing() throws Exception {
        logIn("public_profile");
        // Canned before the call, because the friends request is made as soon as the permission
        // screen is answered.
        GraphRequest.responses.put("/me/friends", "{\"data\":[{\"id\":\"7\"}]}");
        Game.call("getFacebookFriends", "{\"to_be_called\":\"friends\"}");
        // The session lacks user_friends, so the call first opens the login screen for that
        // permission alone; granting it gives newPermissions 1 and the friends list under result.
        Intent screen = answer(Activity.RESULT_OK, loggedIn("EAAC", "public_profile", "user_friends"));
        assertEquals(Arrays.asList("user_friends"), screen.getStringArrayListExtra("permissions"));
        assertEquals("{\"newPermissions\":1,\"success\":1,\"cancelled\":0,\"result\":{\"data\":[{\"id\":\"7\"}]}}",
                Game.received("friends").toString());

        // user_friends is now granted, so no screen opens and newPermissions is 0; with no canned
        // invitable_friends response the reply has success 0 and no result key.
        Game.call("invitableFacebookFriends", "{\"to_be_called\":\"invitable\"}");
        assertEquals("{\"newPermissions\":0,\"success\":0,\"cancelled\":0}", Game.received("invitable").toString());
        GraphRequest.responses.put("/me/invitable_friends", "{\"data\":[]}");
        Game.call("invitableFacebookFriends", "{\"to_be_called\":\"invitable\"}");
        assertEquals("{\"data\":[]}", Game.received("invitable").getJSONObject("result").toString());
    }

    @Test
    public void gameRequestsAreSentThroughTheirScreenAndDeleted() throws Exception {
        // Gifts need a session too; without one the reply is reopen.
        Game.call("sendGiftToFacebookFriends", "{\"to_be_called\":\"gift\",\"friendsIds\":[\"7\"]}");
        assertEquals("{\"reopen\":1}", Game.received("gift").toString());
        logIn("public_profile", "user_friends");
        // The "to" string is split on commas into the screen's list, so "7,8" becomes [7, 8], and
        // the message passes through as an extra.
        Game.call("inviteFacebookFriendsDialog", "{\"to_be_called\":\"invite\",\"title\":\"Join\",\"message\":\"Spin with me\",\"to\":\"7,8\"}");
        Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("request", "r1"));
        assertEquals("Spin with me", screen.getStringExtra("message"));
        assertEquals(Arrays.asList("7", "8"), screen.getStringArrayListExtra("to"));
        assertEquals("{\"newPermissions\":1,\"success\":1,\"cancelled\":0}", Game.received("invite").toString());

        Game.call("sendGiftToFacebookFriends", "{\"to_be_called\":\"gift\",\"friendsIds\":[\"7\",\"8\"]}");
        answer(Activity.RESULT_OK, new Intent().putExtra("request", "r2")
                .putStringArrayListExtra("to", new ArrayList<String>(Arrays.asList("7", "8"))));
        // The reply takes the request id and recipients from the screen's answer, with the ids as
        // numbers: "7" and "8" come back as [7,8] under the key friendIs.
        assertEquals("{\"requestId\":\"r2\",\"newPermissions\":0,\"friendIs\":[7,8]}", Game.received("gift").toString());
        Game.call("sendGiftToFacebookFriends", "{\"to_be_called\":\"gift\",\"friendsIds\":[\"7\"]}");
        // A cancelled gift screen replies with cancelled 1.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(1, Game.received("gift").getInt("cancelled"));

        // Cleared so the count holds only the deletes: one DELETE per request id, in the order
        // given, with the id as the graph path.
        GraphRequest.executed.clear();
        Game.call("removeGiftRequests", "{\"requestIds\":[\"r1\",\"r2\"]}");
        assertEquals(2, GraphRequest.executed.size());
        assertEquals("r2", GraphRequest.executed.get(1).getGraphPath());
        assertEquals(HttpMethod.DELETE, GraphRequest.executed.get(1).getHttpMethod());
    }

    @Test
    public void sharingPostsThroughTheShareScreenMeFeedOrTheGraphUrl() throws Exception {
        Game.call("shareWithFacebook", "{\"to_be_called\":\"share\",\"link\":\"https://omg.example/win\",\"body\":\"I won\"}");
        // Without a session no share screen is started, so nothing is queued here.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("{\"reopen\":1}", Game.received("share").toString());

        logIn("public_profile");
        Game.call("shareWithFacebook", "{\"to_be_called\":\"share\",\"link\":\"https://omg.example/win\",\"body\":\"I won\"}");
        // The link reaches the share screen as an extra, and a RESULT_OK answer carrying a post id
        // counts as success.
        Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals("https://omg.example/win", screen.getStringExtra("link"));
        assertEquals("{\"success\":1}", Game.received("share").toString());

        Game.call("shareGameEvent", "{\"to_be_called\":\"event\",\"title\":\"Big win\",\"url\":\"https://omg.example\"}");
        // There is no canned "me/feed" response yet, so the post fails and the reply is success 0.
        assertEquals("{\"success\":0}", Game.received("event").toString());
        GraphRequest.responses.put("me/feed", "{\"id\":\"42_1\"}");
        Game.call("shareGameEvent", "{\"to_be_called\":\"event\",\"title\":\"Big win\",\"url\":\"https://omg.example\"}");
        assertEquals("{\"success\":1}", Game.received("event").toString());
        // The last executed request is the feed post: a POST whose name parameter is the title and
        // whose link parameter is the url.
        GraphRequest post = GraphRequest.executed.get(GraphRequest.executed.size() - 1);
        assertEquals(HttpMethod.POST, post.getHttpMethod());
        assertEquals("Big win", post.getParameters().getCharSequence("name").toString());
        assertEquals("https://omg.example", post.getParameters().getCharSequence("link").toString());

        GraphRequest.responses.put("me/omgfortune:win", "{\"id\":\"a1\"}");
        Game.call("sendSCNGraphAction", "{\"to_be_called\":\"action\",\"url\":\"me/omgfortune:win?jackpot=http%3A%2F%2Fomg.example%2Fj\"}");
        assertEquals("{\"success\":1}", Game.received("action").toString());
        GraphRequest action = GraphRequest.executed.get(GraphRequest.executed.size() - 1);
        assertEquals("me/omgfortune:win", action.getGraphPath());
        assertEquals("http://omg.example/j", action.getParameters().getString("jackpot"));
    }
}

/*
 * Wraps the Facebook SDK's login, permission, Graph API, share and game-request calls for an
 * Android activity. Most public operations report back through FacebookManagerCompletionAction as
 * a small hand-built JSON string such as {"success":1} or {"reopen":1}. Most of them pass a
 * FacebookAction continuation to performFacebookAction or performFacebookPermissionsAction, which
 * decide from the SDK's current access token whether to continue at once, ask for a missing
 * permission through a login, or hand back a reopen result. The callbackManager field holds
 * whichever SDK callback was registered last, so the host activity must forward its activity
 * results to onActivityResult for any login or dialog outcome to arrive. A separate
 * pick-friends-for-gift flow is handled under its own request code with two fields that are
 * cleared once it is handled.
 */
package com.velvitec.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velvitec.social.util.SharedPrefsUtils;
import com.velvitec.utils.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.analytics.GATracker;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
    private static final Logger logger = Logger.getLogger(FacebookManager.class);
    
    /**
     * Permission name that the friend-list, invite and gift operations pass as the read permission
     * to check on the token and to request when it is missing.
     */
    private static final String USER_FRIENDS_PERMISSION = "user_friends";
    /**
     * Permission name that requestPublishPermission checks on the current token and requests
     * through a publish login when it is absent.
     */
    private static final String PUBLISH_ACTIONS_PERMISSION = "publish_actions";

    /**
     * Request code that onActivityResult handles itself, and only while
     * pickFriendsForGiftsActivity is non-null; every other result goes to callbackManager instead.
     */
    private static final int PICK_FRIENDS_FOR_GIFT_ACTIVITY = 1001;
    /**
     * Activity whose application object carries the friends chosen for a gift; onActivityResult
     * reads it for request code 1001 and then resets it to null.
     */
    private Activity pickFriendsForGiftsActivity;
    /**
     * Completion that receives the outcome of the pick-friends-for-gift flow; onActivityResult
     * resets it to null together with the activity field.
     */
    private FacebookManagerCompletionAction pickFriendsForGiftsAction;

    //region Helper Interface Definitions
    public interface FacebookManagerCompletionAction {
        /**
         * Receives the outcome as JSON text, for example {"success":0}, {"reopen":1} or a login
         * payload with error, accessToken and userId.
         */
        void onFacebookManagerCompletion(String result);
    }

    public interface SessionOpenListener {
        void onSessionOpenned(boolean succeed);
    }

    public interface PermissionsRequestListener {
        void onPermissionRequested(boolean succeed, List<String> permissions, Exception exception);
    }

    public interface FriendsRequestListener {
        void onFriendsRequestComplete(JSONArray friends, FacebookRequestError error,
                                      FacebookActionResultType result);
    }

    public interface FacebookActionCallback {
        void onResult(FacebookActionResultType facebookOperationResult);
    }

    /**
     * Continuation that runs once the authentication or permission step has finished and receives
     * its FacebookActionResultType, which decides whether the operation proceeds or reports
     * failure.
     */
    public interface FacebookAction {
        void execute(FacebookActionResultType facebookOperationResult);
    }
    //endregion

    //region Helper Enum Definitions
    public enum FacebookActionResultType {
        /**
         * Only SUCCEED and NEW_PERMISSIONS_GRANTED count as success. AUTHENTICATION_REOPEN_SESSION
         * and USER_CHANGED are picked out by shouldReopenSession and become {"reopen":1} in most
         * callers; CANCELLED and FAILED_UNKNOWN become plain failure JSON.
         */
        SUCCEED(true),
        NEW_PERMISSIONS_GRANTED(true),
        AUTHENTICATION_REOPEN_SESSION(false),
        USER_CHANGED(false),
        CANCELLED(false),
        FAILED_UNKNOWN(false);

        /**
         * Fixed per constant through the constructor; isSuccess is the only check that callers
         * apply to a result.
         */
        private boolean success;

        FacebookActionResultType(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
    //endregion

    //region Access methods declaration
    public boolean isAuthorized(Activity activity) {
        // Reads the app's default preferences, not the SDK's current AccessToken, so the result
        // can differ from what the Graph operations below see. Both stored strings must be
        // non-null; either one missing yields false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString("facebook_access_token", null) != null
                && prefs.getString("facebook_access_secret", null) != null;
    }

    /**
     * Returns the token string kept in default preferences, or null if nothing was stored under
     * that key; it does not read the SDK's current token.
     */
    public static String getFacebookToken(Activity activity) {
        return PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getString("facebook_access_token", null);
    }

    public static String getFacebookUserId(Activity activity) {
        return SharedPrefsUtils.getFacebookUserId(activity);
    }
    //endregion

    //region Helper methods declaration
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        // A LinkedHashMap keeps the query's parameter order, which sendGraphUrl then copies into a
        // Bundle; a repeated key keeps its last value.
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        // A URL without a query yields an empty map, not null, so sendGraphUrl still posts, just
        // with no parameters.
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Only the first '=' splits a pair, and a pair with no '=' is dropped. Example:
            // "a=1&b=x%20y&c&k=p=q" gives {a=1, b="x y", k="p=q"}; URLDecoder also turns '+' into
            // a space.
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    /**
     * With a current token the action runs at once and synchronously with SUCCEED, and no
     * permission is checked. Without one, control passes to the publish path, which in turn
     * reports AUTHENTICATION_REOPEN_SESSION because there is still no token.
     */
    private void performFacebookAction(Activity activity, final FacebookAction action) {
        logger.warn("<facebook>Refresh permissions called!");

        if (AccessToken.getCurrentAccessToken() != null) {
            action.execute(FacebookActionResultType.SUCCEED);
        } else {
            performFacebookPublishAction(activity, action);
        }
    }
    //endregion

    CallbackManager callbackManager;

    /**
     * The permissions string is matched against the token's permission set, and on a miss it is
     * split on commas and requested as read permissions.
     */
    private void performFacebookReadAction(Activity activity, String permissions,
                                           final FacebookAction action) {

        performFacebookPermissionsAction(activity, permissions, false, action);
    }

    /**
     * Passing null permissions means any current token is enough, so the continuation runs without
     * a permission check or login.
     */
    private void performFacebookPublishAction(Activity activity, final FacebookAction action) {

        performFacebookPermissionsAction(activity, null, true, action);
    }

    /**
     * Builds an inner continuation first and then starts it at the end of the method, so every
     * path into the caller's permissionsAction goes through that inner code. Results reach
     * permissionsAction either synchronously or later from the SDK login callback.
     */
    private void performFacebookPermissionsAction(final Activity activity,
                                                  final String permissions, final boolean isPublishPermissions, final FacebookAction permissionsAction) {

        // The cast requires the activity to be an OmgFortune, otherwise a ClassCastException is
        // thrown here; the cast instance is used for the login calls and its isResumed flag.
        final OmgFortune omgActivity = (OmgFortune) activity;
        FacebookAction action = new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {
                // A non-success result, in practice the reopen result sent when there is no token,
                // is forwarded unchanged at the else branch and no login is attempted.
                if (authenticationResult.isSuccess()) {
                    // The token's permission set must contain the exact string passed in; with
                    // null permissions the presence of a token alone is enough. The original
                    // result (SUCCEED) is then passed on synchronously.
                    if (AccessToken.getCurrentAccessToken() != null
                            && (permissions == null || AccessToken.getCurrentAccessToken().getPermissions().contains(permissions))) {
                        logger.error("<facebook>Permissions already granted!");
                        permissionsAction.execute(authenticationResult);
                        return;
                    }

                    // region
                    // callback
                    callbackManager = CallbackManager.Factory.create();
                    // A new CallbackManager replaces any earlier one just above, so
                    // onActivityResult delivers the login outcome only to this callback. Login
                    // success maps to NEW_PERMISSIONS_GRANTED, cancel to CANCELLED and error to
                    // FAILED_UNKNOWN, each tracked with the permission string as the event label.
                    LoginManager.getInstance().registerCallback(callbackManager,

                            new FacebookCallback<LoginResult>() {

                                @Override
                                public void onSuccess(LoginResult result) {
                                    FacebookActionResultType resultType = FacebookActionResultType.NEW_PERMISSIONS_GRANTED;
                                    GATracker.getInstance().trackEvent("Facebook", "Permission-Granted", permissions);
                                    permissionsAction.execute(resultType);
                                }

                                @Override
                                public void onCancel() {
                                    FacebookActionResultType resultType = FacebookActionResultType.CANCELLED;
                                    GATracker.getInstance().trackEvent("Facebook", "Permission-Denied", permissions);
                                    permissionsAction.execute(resultType);
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                    FacebookActionResultType resultType = FacebookActionResultType.FAILED_UNKNOWN;
                                    // Errors are tracked under the same event name as
                                    // cancellations; only the result type passed on tells them
                                    // apart.
                                    GATracker.getInstance().trackEvent("Facebook", "Permission-Denied", permissions);
                                    permissionsAction.execute(resultType);
                                }
                            });
                    // endregion

                    List<String> permissionsList = Arrays.asList(permissions.split(","));
                    // The comma split turns, for example, "user_friends" into a one-element list;
                    // the flag chooses between the SDK's publish and read login calls.
                    if (isPublishPermissions) {
                        LoginManager.getInstance().logInWithPublishPermissions(
                                omgActivity, permissionsList);
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(omgActivity, permissionsList);
                    }

                    // The host's isResumed flag is cleared after the login call is made; the
                    // result comes back later through the callback registered above.
                    omgActivity.isResumed = false;

                } else {
                    permissionsAction.execute(authenticationResult);
                }
            }
        };


        // Without a token the inner action gets AUTHENTICATION_REOPEN_SESSION and forwards it, so
        // callers report {"reopen":1}. With a token, performFacebookAction feeds it SUCCEED
        // straight away and it then checks the permission.
        if (AccessToken.getCurrentAccessToken() == null) {
            action.execute(FacebookActionResultType.AUTHENTICATION_REOPEN_SESSION);
        } else {
            performFacebookAction(activity, action);
        }
    }

    /**
     * True only for the two results that ask the caller to open a new session; callers use it to
     * pick between {"reopen":1} and their own failure JSON.
     */
    private boolean shouldReopenSession(FacebookActionResultType result) {
        return (FacebookActionResultType.AUTHENTICATION_REOPEN_SESSION == result ||
                FacebookActionResultType.USER_CHANGED == result);
    }

    /**
     * Checks for publish_actions and asks for it through a publish login if the token lacks it.
     * Example: the user cancels the login, CANCELLED is not a success and does not need a reopen,
     * so the completion gets {"success":0}.
     */
    public void requestPublishPermission(Activity activity,
                                         final FacebookManagerCompletionAction action) {

        performFacebookPermissionsAction(activity, PUBLISH_ACTIONS_PERMISSION, true, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {

                String permissionsGrantedCallback = null;
                if (authenticationResult.isSuccess()) {
                    // Both SUCCEED (already granted) and NEW_PERMISSIONS_GRANTED (granted just
                    // now) end up here, so the caller cannot tell them apart.
                    permissionsGrantedCallback = "{\"success\":1}";
                } else {
                    if (shouldReopenSession(authenticationResult)) {
                        permissionsGrantedCallback = "{\"reopen\":1}";
                    } else {
                        permissionsGrantedCallback = "{\"success\":0}";
                    }
                }

                action.onFacebookManagerCompletion(permissionsGrantedCallback);
            }
        });

    }

    /**
     * Despite its name it checks only that a current token exists, not any permission. With a
     * token it reports {"authorized":1}. Without one, the publish path hands back
     * AUTHENTICATION_REOPEN_SESSION, giving {"reopen":1}.
     */
    public void verifyPublishPermissions(Activity activity,
                                         final FacebookManagerCompletionAction action) {

        performFacebookAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {

                String permissionsGrantedCallback = null;
                // The token is checked again at this point because the continuation may run after
                // the earlier check.
                if (authenticationResult.isSuccess()
                        && AccessToken.getCurrentAccessToken() != null) {
                    permissionsGrantedCallback = "{\"authorized\":1}";
                } else {
                    if (shouldReopenSession(authenticationResult)) {
                        permissionsGrantedCallback = "{\"reopen\":1}";
                    } else {
                        permissionsGrantedCallback = "{\"authorized\":0}";
                    }
                }

                action.onFacebookManagerCompletion(permissionsGrantedCallback);
            }
        });

    }

    /**
     * Reads the Graph path me/likes followed by a fixed object id and reports {"result":1} only
     * when the returned "data" array has exactly one entry. Failures before the request give
     * {"reopen":1} or {"result":0}.
     */
    public void checkUserLike(Activity activity,
                              final FacebookManagerCompletionAction action) {

        performFacebookAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {

                String params = null;

                if (authenticationResult.isSuccess()) {

                    GraphRequest.newGraphPathRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me/likes/415093985215721",
                            new GraphRequest.Callback() {

                                @Override
                                public void onCompleted(
                                        GraphResponse graphResponse) {
                                    // Any Graph error, whatever its kind, gives {"result":0}; no
                                    // reopen case is singled out here.
                                    if (graphResponse.getError() != null) {
                                        action.onFacebookManagerCompletion("{\"result\":0}");
                                    } else {
                                        JSONObject data = graphResponse
                                                .getJSONObject();

                                        JSONArray likes = null;
                                        // A body without a "data" array is treated as an empty
                                        // array, which falls through to result 0.
                                        try {
                                            likes = data.getJSONArray("data");
                                        } catch (JSONException e) {
                                            likes = new JSONArray();
                                        }

                                        // Exactly one entry counts as a like; zero entries, or
                                        // more than one, report 0.
                                        if (1 == likes.length()) {
                                            action.onFacebookManagerCompletion("{\"result\":1}");
                                        } else {
                                            action.onFacebookManagerCompletion("{\"result\":0}");
                                        }
                                    }

                                }
                            }).executeAsync();

                } else {
                    if (shouldReopenSession(authenticationResult)) {
                        params = "{\"reopen\":1}";
                    } else {
                        params = "{\"result\":0}";
                    }
                    action.onFacebookManagerCompletion(params);
                }

            }
        });

    }

    /**
     * Clears the SDK's login state only; the activity argument is unused, and the preference
     * entries read by isAuthorized and getFacebookToken are not touched here.
     */
    public void logout(Activity activity) {
        LoginManager.getInstance().logOut();
    }

    /**
     * Sends one DELETE per request id in a single batch. Nothing is reported to the caller: each
     * response is only logged, and a non-success result does nothing at all.
     */
    public void removeGiftRequests(Activity activity, final JSONArray ids) {

        performFacebookAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {

                if (authenticationResult.isSuccess()) {

                    GraphRequestBatch requestBatch = new GraphRequestBatch();

                    for (int i = 0; i < ids.length(); ++i) {
                        String id = null;
                        try {
                            // An entry that getString rejects leaves id null and is skipped, so
                            // the rest of the ids are still deleted.
                            id = ids.getString(i);
                        } catch (JSONException e) {}
                        if (null != id) {
                            GraphRequest graphRequest = new GraphRequest(
                                    AccessToken.getCurrentAccessToken(), id,
                                    null, HttpMethod.DELETE,
                                    new GraphRequest.Callback() {

                                        @Override
                                        public void onCompleted(
                                                GraphResponse graphResponse) {
                                            logger.debug(graphResponse.getRawResponse());
                                        }

                                    });
                            requestBatch.add(graphRequest);
                        }
                    }
                    requestBatch.executeAsync();
                }
            }
        });

    }

    /**
     * Needs the user_friends read permission, then shows a game request dialog addressed to the
     * comma-separated friend ids. Every dialog outcome except the "Wrong User" error reports
     * newPermissions as 1, whether or not a permission was granted just now.
     */
    public void inviteFacebookFriendsDialog(final Activity activity, final String inviteTitle, final String inviteMessage,
                                            final String friends, final FacebookManagerCompletionAction action) {

        performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {

            @Override
            public void execute(FacebookActionResultType authenticationResult) {
                String params = null;
                if (authenticationResult.isSuccess()) {
                    GameRequestContent content = new GameRequestContent.Builder()
                            .setMessage(inviteMessage)
                            .setTitle(inviteTitle)
                            .setRecipients(Arrays.asList(friends.split(",")))
                            .build();

                    callbackManager = CallbackManager.Factory.create();
                    GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
                    // A new CallbackManager is created and the dialog callback registered on it,
                    // so the result reaches this callback through onActivityResult.
                    gameRequestDialog.registerCallback(callbackManager,
                            new FacebookCallback<GameRequestDialog.Result>() {
                                @Override
                                public void onSuccess(GameRequestDialog.Result result) {
                                    String params = null;
                                    // A success without a request id is reported as a cancel:
                                    // {"newPermissions":1,"success":0,"cancelled":1}.
                                    if (result.getRequestId() != null) {
                                        params = "{\"newPermissions\":1,"
                                                + "\"success\":1,\"cancelled\":0}";

                                    } else {
                                        params = "{\"newPermissions\":1,"
                                                + "\"success\":0,\"cancelled\":1}";
                                    }
                                    action.onFacebookManagerCompletion(params);
                                }

                                @Override
                                public void onCancel() {
                                    action.onFacebookManagerCompletion("{\"newPermissions\":1,\"success\":0,\"cancelled\":1}");
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    String params = null;
                                    // An exception message containing "Wrong User" asks the caller
                                    // to reopen the session; any other error reports success 0 and
                                    // cancelled 0.
                                    if (e.getMessage() != null
                                            && e.getMessage().contains("Wrong User")) {
                                        params = "{\"reopen\":1}";
                                    } else {
                                        params = "{\"newPermissions\":1,"
                                                + "\"success\":0,\"cancelled\":0}";
                                    }
                                    action.onFacebookManagerCompletion(params);
                                }
                            });

                    GameRequestDialog.show(activity, content);
                } else {
                    // Failure before the dialog opens, for example a denied user_friends login,
                    // which reports all three flags as 0.
                    if (shouldReopenSession(authenticationResult)) {
                        params = "{\"reopen\":1}";
                    } else {
                        params = "{\"success\":0,\"cancelled\":0,\"newPermissions\":0}";
                    }
                    action.onFacebookManagerCompletion(params);
                }
            }
        });

    }

    /**
     * Same flow as getFacebookFriends, but reading the invitable_friends edge instead of friends.
     */
    public void inviteableFacebookFriends(Activity activity, FacebookManagerCompletionAction action) {

        getFacebookFriends(activity, "/me/invitable_friends", action);
    }

    public void getFacebookFriends(Activity activity, FacebookManagerCompletionAction action) {
        getFacebookFriends(activity, "/me/friends", action);
    }

    /**
     * Needs user_friends, then GETs the given edge with first_name, last_name and picture fields.
     * Example: after NEW_PERMISSIONS_GRANTED and a body {"data":[...]}, the caller gets
     * {"newPermissions":1,"success":1,"cancelled":0,"result":{"data":[...]}}.
     */
    private void getFacebookFriends(Activity activity, final String apiPath, final FacebookManagerCompletionAction action) {

        performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {

                String params = null;
                if (authenticationResult.isSuccess()) {

                    logger.debug("<facebook>getFriends accessToken: " + AccessToken.getCurrentAccessToken());

                    // Only a permission granted by the login just made counts; SUCCEED, which
                    // means already granted, gives newPermissions 0.
                    boolean newPermissions = (FacebookActionResultType.NEW_PERMISSIONS_GRANTED == authenticationResult);
                    int newPermissionsGranted = newPermissions ? 1 : 0;

                    Bundle fields = new Bundle();
                    fields.putString("fields", "first_name,last_name,picture");
                    new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            apiPath,
                            fields,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {

                                @Override
                                public void onCompleted(
                                        GraphResponse graphResponse) {
                                    logger.debug("<facebook>facebookFriends response: " + graphResponse.getRawResponse());
                                    logger.debug("<facebook>facebookFriends error: " + graphResponse.getError());
                                    FacebookRequestError error = graphResponse.getError();
                                    // The shared prefix is built first and then either completed
                                    // or replaced outright by {"reopen":1} for a "Wrong User"
                                    // error.
                                    String jsonParams = "{\"newPermissions\":" + newPermissionsGranted + ",";
                                    if (error != null) {
                                        if (error.getErrorMessage() != null
                                                && error.getErrorMessage().contains("Wrong User")) {
                                            jsonParams = "{\"reopen\":1}";
                                        } else {
                                            jsonParams = jsonParams
                                                    + "\"success\":0,\"cancelled\":0}";
                                        }
                                    } else {
                                        String resultString = graphResponse.getRawResponse();
                                        if (resultString != null) {
                                            // The raw response body is spliced into the JSON
                                            // unparsed, so it must itself be valid JSON for the
                                            // result to parse.
                                            jsonParams = jsonParams
                                                    + "\"success\":1,\"cancelled\":0,\"result\":" + resultString + "}";
                                        } else {
                                            // No error but no raw body is reported as cancelled
                                            // rather than as a failure.
                                            jsonParams = jsonParams
                                                    + "\"success\":0,\"cancelled\":1}";
                                        }

                                    }

                                    action.onFacebookManagerCompletion(jsonParams);
                                }

                            }).executeAsync();

                } else {
                    if (shouldReopenSession(authenticationResult)) {
                        params = "{\"reopen\":1}";
                    } else {
                        params = "{\"success\":0,\"cancelled\":0,\"newPermissions\":0}";
                    }
                    action.onFacebookManagerCompletion(params);
                }
            }
        });
    }

    public void sendGraphUrl(Activity activity, final String graphPath, final FacebookManagerCompletionAction action) {
        logger.error("<facebook>sending graph url: " + graphPath);
        performFacebookAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {
                if (authenticationResult != null
                        && authenticationResult.isSuccess()) {

                    String url = "http://" + graphPath;
                    URL u = null;
                    try {
                        u = new URL(url);
                    } catch (MalformedURLException e) {}

                    // A string that URL cannot parse reports {"success":0} without sending
                    // anything.
                    if (null == u) {
                        action.onFacebookManagerCompletion("{\"success\":0}");
                        return;
                    }

                    Map<String, String> params = null;
                    try {
                        params = splitQuery(u);
                    } catch (UnsupportedEncodingException e) {

                    }
                    // params stays null only if decoding threw, in which case the call reports
                    // {"success":0}.
                    if (null == params) {
                        action.onFacebookManagerCompletion("{\"success\":0}");
                        return;
                    }

                    // Rebuilding from host and path drops the scheme and the query, whose values
                    // travel as POST parameters instead.
                    String graph = u.getHost() + u.getPath();

                    Bundle parameters = new Bundle();
                    for (String key : params.keySet()) {
                        parameters.putString(key, params.get(key));
                    }
                    GraphRequest request = new GraphRequest(
                            AccessToken.getCurrentAccessToken(), graph,
                            parameters, HttpMethod.POST,
                            new GraphRequest.Callback() {

                                @Override
                                public void onCompleted(
                                        GraphResponse response) {
                                    // Only the presence of an error decides the result; the
                                    // response body is not read.
                                    if (response.getError() != null) {
                                        action.onFacebookManagerCompletion("{\"success\":0}");
                                    } else {
                                        action.onFacebookManagerCompletion("{\"success\":1}");
                                    }

                                }
                            });
                    request.executeAsync();

                } else {
                    String params = null;
                    if (shouldReopenSession(authenticationResult)) {
                        params = "{\"reopen\":1}";
                    } else {
                        params = "{\"success\":0}";
                    }
                    action.onFacebookManagerCompletion(params);
                }
            }
        });

    }

    /**
     * Null parts become empty strings; the error is quoted as JSON text, the others inserted as-is.
     * Example: error null, userId "42", token null gives
     * {"error":"","data":{"accessToken":"","userId":"42"}}.
     */
    private String facebookLoginCallbackString(String error, String userId, String token) {
        return "{\"error\":" + JSONObject.quote((error != null) ? error : "") + ",\"data\":{\"accessToken\":\""
                + ((token != null) ? token : "") + "\",\"userId\":\"" +(userId != null ? userId : "") + "\"}}";
    }

    /**
     * Runs a /me request in a one-request batch and always answers through
     * facebookLoginCallbackString. The token used is the current one, even if null. Example: a
     * response with id "42" and no error gives
     * {"error":"","data":{"accessToken":"<token>","userId":"42"}}.
     */
    public void requestFacebookId(Activity activity, final FacebookManagerCompletionAction facebookCompletionAction) {
        logger.warn("<facebook>Requesting facebook userId ");

        GraphRequestBatch graphRequestBatch = new GraphRequestBatch(
                GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object,
                                                    GraphResponse response) {
                                logger.warn("<facebook>requestFacebookId_onCompleted_start");

                                logger.warn("<facebook>Requesting facebook userId completed: "
                                        + (response != null && object != null ? object
                                        .toString() : "<>"));

                                // A null object or one with no "id" leaves the user id empty
                                // rather than null.
                                String facebookUserId = "";
                                if (object != null) {
                                    try {
                                        facebookUserId = object.getString("id");
                                    } catch (JSONException e) {
                                        facebookUserId = "";
                                        e.printStackTrace();
                                    }

                                }
                                logger.warn("<facebook>requestFacebookId_onCompleted_userId: "
                                        + (facebookUserId != null ? ("'"
                                        + facebookUserId + "'") : "(null)"));
                                // The error stays empty unless the response carries one; a null
                                // error message is later written as "" by
                                // facebookLoginCallbackString.
                                String error = "";
                                if (response != null) {
                                    FacebookRequestError requestError = response
                                            .getError();
                                    if (requestError != null) {
                                        error = requestError
                                                .getErrorMessage();
                                        logger.warn("<facebook>requestFacebookId_onCompleted_error: "
                                                + (error != null ? ("'" + error + "'") : "(null)"));
                                    }
                                }

                                // The token is read when the callback runs, so it reflects the
                                // session after the request completed.
                                AccessToken token = AccessToken.getCurrentAccessToken();
                                String accessToken = null;
                                if(token != null) {
                                    accessToken = token.getToken();
                                }

                                logger.warn("<facebook>requestFacebookId_onCompleted_before_end");

                                // The completion is optional here, unlike in the other operations,
                                // which call it without a check.
                                if(facebookCompletionAction != null) {
                                    facebookCompletionAction.onFacebookManagerCompletion(facebookLoginCallbackString(error, facebookUserId, accessToken));
                                }

                                logger.warn("<facebook>requestFacebookId_onCompleted_end");

                            }
                        }));
        graphRequestBatch.executeAsync();


    }

    /**
     * Logs out first, then starts a read-permission login with the comma-separated permissions,
     * for example "public_profile,email". Success chains into requestFacebookId, so the caller
     * receives user id and token in one JSON answer. Cancel and error answer with empty data.
     */
    public void connectToFacebook(Activity activity, String permissions, final FacebookManagerCompletionAction action) {
        final OmgFortune omgActivity = (OmgFortune) activity;

        logger.error("<facebook>Login called!");

        // Dropping any existing session first means the callback below always reflects a fresh
        // login, not an earlier token.
        LoginManager.getInstance().logOut();
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                logger.warn("<facebook>Facebook login successfull!");
                requestFacebookId(omgActivity, action);
            }

            @Override
            public void onCancel() {
                logger.warn("<facebook>Facebook login onCancel!");
                // Gives {"error":"cancelled","data":{"accessToken":"","userId":""}}.
                action.onFacebookManagerCompletion(facebookLoginCallbackString("cancelled", null, null));
            }

            @Override
            public void onError(FacebookException exception) {
                logger.warn("<facebook>Facebook login onError!");
                String errText = "undefined error";
                if (exception != null) {
                    // A null message from the exception still ends up as "" because
                    // facebookLoginCallbackString replaces null with an empty string.
                    errText = exception.getMessage();
                }
                action.onFacebookManagerCompletion(facebookLoginCallbackString(errText, null, null));

            }
        };
        logger.warn("<facebook>Facebook login registerCallback!");

        // The new CallbackManager replaces any earlier one, so onActivityResult routes the login
        // result only to this callback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, callback);

        List<String> permissionsList = Arrays.asList(permissions.split(","));
        logger.warn("<facebook>Facebook login permissionsList!" + permissionsList.toString());
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionsList);
        logger.warn("<facebook>Facebook logInWithReadPermissions!");

        // The host's isResumed flag is cleared after the login starts, as in
        // performFacebookPermissionsAction.
        omgActivity.isResumed = false;

    }

    /**
     * Posts the given parameters to me/feed with no dialog, through the publish path, which only
     * needs a current token; otherwise it reports {"reopen":1} or {"success":0}.
     */
    public void silentPost(Activity activity, final Bundle params, final FacebookManagerCompletionAction action) {

        performFacebookPublishAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {
                if (authenticationResult.isSuccess()) {


                    GraphRequest request = new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me/feed",
                            params,
                            HttpMethod.POST,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    FacebookRequestError error = response.getError();
                                    logger.debug("<facebook>simplePost complete with error: " + error);
                                    if (error != null) {
                                        action.onFacebookManagerCompletion("{\"success\":0}");
                                    } else {
                                        action.onFacebookManagerCompletion("{\"success\":1}");
                                    }
                                }
                    });

                    // GraphRequestAsyncTask runs the request off the calling thread; its callback
                    // reports success only when the response has no error.
                    new GraphRequestAsyncTask(request).execute();
                } else {
                    String params = null;
                    if (shouldReopenSession(authenticationResult)) {
                        params = "{\"reopen\":1}";
                    } else {
                        params = "{\"success\":0}";
                    }
                    action.onFacebookManagerCompletion(params);
                }
            }
        });
    }


    /**
     * Opens the SDK share dialog for the link, with the message as the content title;
     * {"success":1} is sent only when the dialog returns a non-null post id.
     */
    public void post(final Activity activity, final String message, final String link, final FacebookManagerCompletionAction action) {

        performFacebookPublishAction(activity, new FacebookAction() {

            public void execute(FacebookActionResultType authenticationResult) {
                if (authenticationResult.isSuccess()) {
                    //region ShareLinkContent build
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(link))
                            .setContentTitle(message)
                            .build();
                    //endregion

                    //region FacebookCallback<Sharer.Result> callback
                    FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            if (result.getPostId() != null) {
                                action.onFacebookManagerCompletion("{\"success\":1}");
                            } else {
                                action.onFacebookManagerCompletion("{\"success\":0}");
                            }

                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error give the same {"success":0} as a success without a
                            // post id.
                            action.onFacebookManagerCompletion("{\"success\":0}");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            action.onFacebookManagerCompletion("{\"success\":0}");
                        }
                    };
                    //endregion

                    ShareDialog shareDialog = new ShareDialog(activity);
                    //region register callback
                    callbackManager = CallbackManager.Factory.create();
                    shareDialog.registerCallback(callbackManager, callback);
                    //endregion
                    shareDialog.show(content);
                } else {
                    // A missing token reports {"reopen":1}; the publish path yields no other
                    // failure here.
                    action.onFacebookManagerCompletion(shouldReopenSession(authenticationResult) ? "{\"reopen\":1}" : "{\"success\":0}");
                }
            }
        });
    }

    /**
     * Needs user_friends, then shows a game request with a fixed title and message to the
     * comma-separated friend ids. A success carrying a request id is reported by
     * createJsonForSendGiftResultBundle with newPermissions 0.
     */
    public void sendGiftToFacebookFriends(final Activity activity, final String friendIds, boolean friendsPermisisonsWereGranted,
                                          final FacebookManagerCompletionAction action) {

        performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {
            public void execute(FacebookActionResultType authenticationResult) {
                if (authenticationResult.isSuccess()) {

                    GameRequestContent.Builder builder = new GameRequestContent.Builder();
                    builder.setMessage("OMG! User send you a gift! Click to hit the Jackpot!");
                    builder.setTitle("A GOOD FRIEND SENDS GIFTS!");

                    String[] ids = friendIds.split(",");
                    List<String> idsList = Arrays.asList(ids);

                    builder.setRecipients(idsList);

                    GameRequestContent content = builder.build();

                    FacebookCallback<GameRequestDialog.Result> callback = new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            String params = null;
                            if (result.getRequestId() != null) {
                                params = createJsonForSendGiftResultBundle(result, 0);
                            } else {
                                // A success without a request id is treated as a cancel.
                                params = "{\"newPermissions\":0,"
                                        + "\"success\":0,\"cancelled\":1}";
                            }
                            action.onFacebookManagerCompletion(params);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error answers carry an error text and no success key,
                            // unlike the other gift answers.
                            String params = "{\"newPermissions\":0, "
                                    + "\"error\":\"User canceled request.\",\"cancelled\":1}";
                            action.onFacebookManagerCompletion(params);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            String params = "{\"newPermissions\":0, "
                                    + "\"error\":\"Error sending request.\",\"cancelled\":0}";
                            action.onFacebookManagerCompletion(params);
                        }
                    };

                    //region gameRequestDialog creation
                    GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
                    //region register callback
                    callbackManager = CallbackManager.Factory.create();
                    // A new CallbackManager is created and the dialog callback registered on it,
                    // so the dialog result reaches this callback through onActivityResult.
                    gameRequestDialog.registerCallback(callbackManager, callback);
                    //endregion
                    gameRequestDialog.show(content);
                    //endregion
                } else {
                    action.onFacebookManagerCompletion(shouldReopenSession(authenticationResult) ? "{\"reopen\":1}"
                            : "{\"success\":0,\"cancelled\":0,\"newPermissions\":0}");
                }
            }
        });
    }

    /**
     * Builds the gift answer by hand. Example: request id "r1" with recipients ["11","22"] gives
     * {"requestId":"r1","newPermissions":0,"friendIs":[11,22]}. Recipients are inserted unquoted,
     * exactly as they come back.
     */
    private String createJsonForSendGiftResultBundle(GameRequestDialog.Result result, int newPermissionsGranted) {
        StringBuilder jsonParamsBuilder = new StringBuilder();

        jsonParamsBuilder.append("{");
        //region requestId
        jsonParamsBuilder.append("\"requestId\":");
        jsonParamsBuilder.append("\"");
        jsonParamsBuilder.append(result.getRequestId());
        jsonParamsBuilder.append("\"");
        jsonParamsBuilder.append(",");
        //endregion
        //region newPermission
        jsonParamsBuilder.append("\"newPermissions\":");
        jsonParamsBuilder.append(newPermissionsGranted);
        jsonParamsBuilder.append(",");
        //endregion
        //region friends
        jsonParamsBuilder.append("\"friendIs\":");
        jsonParamsBuilder.append("[");
        List<String> recipients = result.getRequestRecipients();
        int index = 0;
        for (String friendId : recipients) {
            // A comma goes before every recipient except the first, so an empty list gives [] and
            // one recipient gives [11].
            if (index > 0) {
                jsonParamsBuilder.append(",");
            }
            jsonParamsBuilder.append(friendId);
            index++;
        }
        jsonParamsBuilder.append("]");
        //endregion
        jsonParamsBuilder.append("}");

        return jsonParamsBuilder.toString();
    }

    /**
     * The host activity must call this from its own onActivityResult. Request code 1001 with a
     * pending gift activity is handled here; every other result goes to the latest
     * callbackManager, which resolves whichever login or dialog callback was registered last.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("<facebook>onActivityResult");
        if (requestCode == PICK_FRIENDS_FOR_GIFT_ACTIVITY && pickFriendsForGiftsActivity != null) {
            //Get the global variable to get selected users!
            OmgApplication application = (OmgApplication) pickFriendsForGiftsActivity.getApplication();
            if (application != null) {
                // The flag is read and then reset, so a later pick does not inherit an earlier
                // grant.
                boolean friendsWereGranted = application.friendsPermisisonsWereGranted;
                application.friendsPermisisonsWereGranted = false;
                // A non-empty selection is turned into comma-separated ids and sent as a gift. A
                // null or empty one is a cancel whose newPermissions is the boolean itself, for
                // example {"error":0,"cancelled":1,"newPermissions":false}.
                if (application.getSelectedUsers() != null && application.getSelectedUsers().length() > 0) {
                    String friendIds = convertUserIdsFromGraphUsersList(application.getSelectedUsers());
                    sendGiftToFacebookFriends(pickFriendsForGiftsActivity, friendIds, friendsWereGranted, pickFriendsForGiftsAction);

                } else {
                    //Cancelled found
                    String error = "{\"error\":0,\"cancelled\":1,"
                            + "\"newPermissions\":" + friendsWereGranted + "}";

                    pickFriendsForGiftsAction.onFacebookManagerCompletion(error);
                }
                //Clear global variables!
                application.setSelectedUsers(null);
            } else {
                //Error
                String error = "{\"error\":1,\"cancelled\":0,\"newPermissions\":0}";
                pickFriendsForGiftsAction.onFacebookManagerCompletion(error);
            }
            //Clear activity variables!
            pickFriendsForGiftsActivity = null;
            // With both fields cleared, a later result with code 1001 no longer matches the first
            // branch and is passed to callbackManager instead.
            pickFriendsForGiftsAction = null;
        } else {
            // callbackManager is null until the first login or dialog registers a callback, so
            // early results are ignored.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Joins the "id" of each selected user object with commas. Example: [{"id":"1"},{"id":"2"}]
     * gives "1,2", the format that sendGiftToFacebookFriends splits again.
     */
    private String convertUserIdsFromGraphUsersList(JSONArray friendsFromRequest) {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < friendsFromRequest.length(); index++) {
            JSONObject friend = null;
            try {
                // An entry that cannot be read leaves friend null and is skipped with a logged
                // stack trace.
                friend = (JSONObject) friendsFromRequest.get(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (friend != null) {
                if (index > 0) {
                    sb.append(",");
                }
                try {
                    // A missing "id" is logged and nothing is appended for that entry.
                    sb.append(friend.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}

// Stand-in for the Facebook SDK's GameRequestDialog: a screen (action com.facebook.GAME_REQUEST)
// started for a result with the content's message, title and recipients ("to"). Its answer carries
// "request" and the recipients in "to".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 64213;
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback,
                data -> new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to")));
    }

    public void show(GameRequestContent content) {
        // The SDK's dialog shows through the Facebook app or a web dialog, while this stub only
        // starts whatever activity answers the intent.
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST").putExtras(content.extras), REQUEST_CODE);
    }

    public static void show(Activity activity, GameRequestContent content) {
        new GameRequestDialog(activity).show(content);
    }
}

// Stand-in for the Facebook SDK's GameRequestContent: what the game request screen is given.
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GameRequestContent {
    public final Bundle extras = new Bundle();

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.extras.putString("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            content.extras.putString("title", title);
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            content.extras.putStringArrayList("to", new ArrayList<String>(recipients));
            return this;
        }

        /**
         * Hands out the builder's one object, which later setters still change, while the SDK
         * builds a new one.
         */
        public GameRequestContent build() {
            return content;
        }
    }
}

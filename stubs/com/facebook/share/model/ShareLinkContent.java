// Stand-in for the Facebook SDK's ShareLinkContent: what the share screen is given.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent {
    public final Bundle extras = new Bundle();

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            // A null Uri is stored as the text "null", unlike the SDK, which keeps null.
            content.extras.putString("link", String.valueOf(contentUrl));
            return this;
        }

        public Builder setContentTitle(String title) {
            content.extras.putString("title", title);
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}

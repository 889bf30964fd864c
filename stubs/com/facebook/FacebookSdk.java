// Stand-in for the Facebook SDK (a sign-in service that can't be had here): the SDK's set-up and
// the app's key hash, from the app's own signing certificate.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

public class FacebookSdk {
    private static Context applicationContext;

    /**
     * Only keeps the application context, while the SDK's sdkInitialize also loads its settings,
     * such as the app ID, from the manifest.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The SHA-1 hash of the app's first signature, in URL-safe Base64; null when unsigned. */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}

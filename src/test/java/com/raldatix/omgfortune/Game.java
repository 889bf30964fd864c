/*
 * Gives tests one way to start OmgFortune under Robolectric and to talk to it as the native game
 * layer does. Messages go in through AndroidNDKHelper.ReceiveCppMessage, and the replies are read
 * back from AndroidNDKHelper.received. Each build clears the replies, and launch and call end by
 * running the main looper, so posted work has finished before any assertion.
 */
package com.raldatix.omgfortune;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as a phone does, and plays the game layer's side of AndroidNDKHelper.
 */
public final class Game {
    /** The signing certificate the installer records for the package. */
    public static final Signature SIGNATURE = new Signature("308201a43082010da00302010202044f");

    /** Installs the package's signature and builds the activity, not yet created. */
    public static ActivityController<OmgFortune> build(Intent intent) {
        // Cleared so that replies from an earlier test or launch are not read as this one's.
        AndroidNDKHelper.received.clear();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Replaces any signatures, so code that reads the package's signing certificate sees
        // exactly this one.
        info.signatures = new Signature[] {SIGNATURE};
        return Robolectric.buildActivity(OmgFortune.class, intent);
    }

    public static ActivityController<OmgFortune> launch(Intent intent) {
        // setup takes the activity through create, start and resume before the looper runs.
        ActivityController<OmgFortune> controller = build(intent).setup();
        idle();
        return controller;
    }

    public static OmgFortune launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game layer calls a method of the registered receiver by name. */
    public static void call(String method, String params) throws Exception {
        // The params text must itself be a JSON object, or building the message throws.
        AndroidNDKHelper.ReceiveCppMessage(new JSONObject().put("calling_method_name", method)
                .put("calling_method_params", new JSONObject(params)).toString());
        idle();
    }

    /** What the game layer last received on a callback name, or null. */
    public static JSONObject received(String callback) {
        JSONObject found = null;
        // Scans every message and keeps the last match, so after two replies on tokens the second
        // one is returned.
        for (JSONObject message : AndroidNDKHelper.received) {
            if (callback.equals(message.optString("calling_method_name"))) {
                found = message.optJSONObject("calling_method_params");
            }
        }
        return found;
    }
}

/*
 * A single test used to watch a launch rather than check one. It asserts nothing, and it passes
 * unless the launch throws.
 */
package com.raldatix.omgfortune;

import android.content.Intent;
import android.net.Uri;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): launches OmgFortune on the Android host, with the deep link given in
 * -Dlink if any, runs the main looper, and prints the app's log and what the game layer received.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        // Set before the launch, so the log written during start-up is printed too.
        ShadowLog.stream = System.out;
        // Defaults to empty, which picks a plain MAIN intent.
        String link = System.getProperty("link", "");
        Game.launch(link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("The game layer received " + AndroidNDKHelper.received.size() + " message(s):");
        for (JSONObject message : AndroidNDKHelper.received) {
            System.out.println("  " + message);
        }
    }
}

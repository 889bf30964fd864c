/*
 * Exercises the game layer's device-facing calls on a launched OmgFortune activity under
 * Robolectric. It covers fixed answers, the rate-us and age-gate dialogs, network status, sound
 * playback from a URL, sharing and composer screens, and permission checks. Each call goes through
 * Game.call with a JSON argument, and answers are read back by the to_be_called name. Answers that
 * come from a dialog are only checked after a button click followed by Game.idle. Started screens
 * are taken one at a time from the activity's shadow, so each test reads them in the order its
 * calls made them.
 */
package com.raldatix.omgfortune.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.easyndk.classes.AndroidNDKHelper;
import com.raldatix.omgfortune.Game;
import com.raldatix.omgfortune.OmgFortune;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private OmgFortune activity;

    @Before
    public void setUp() {
        // Kept so tests can inspect the screens, broadcasts and system services of this same
        // activity.
        activity = Game.launch();
    }

    /**
     * Returns the result field of the last answer for callback, or an empty string when that
     * answer has no result.
     */
    private String result(String callback) {
        return Game.received(callback).optString("result");
    }

    @Test
    public void versionInsetsAndPendingRequestsHaveTheirFixedAnswers() throws Exception {
        // These calls give fixed answers here: version 1.0.0, all insets 0, and success false for
        // a pending count of 2.
        Game.call("getApplicationVersion", "{\"to_be_called\":\"version\"}");
        assertEquals("1.0.0", Game.received("version").getString("version"));
        Game.call("safeInsetArea", "{\"to_be_called\":\"insets\"}");
        assertEquals("0", Game.received("insets").getString("left"));
        assertEquals("0", Game.received("insets").getString("height"));
        Game.call("handlePendingRequestChanged", "{\"to_be_called\":\"pending\",\"requests_count\":\"2\"}");
        assertEquals("false", Game.received("pending").getString("success"));
    }

    @Test
    public void eachRateUsButtonGivesItsAnswer() throws Exception {
        // The positive, neutral and negative buttons are clicked in this order and expected to
        // answer rate, skip and never.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        List<String> answers = new ArrayList<String>();
        for (int button : buttons) {
            Game.call("showRateUsPopup", "{\"to_be_called\":\"rate\"}");
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // The answer is read only after Game.idle, since the click alone doesn't make it
            // visible.
            Game.idle();
            answers.add(result("rate"));
        }
        assertEquals("[rate, skip, never]", answers.toString());
        // Only the rate answer opens the app's store page, so exactly one screen was started and
        // the queue is empty afterwards.
        assertEquals("https://play.google.com/store/apps/details?id=com.raldatix.omgfortune",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void networkStatusIsSentAgainOnEachChange() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made active before the first request.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Game.call("getNetworkStatus", "{\"to_be_called\":\"network\"}");
        assertEquals("wifi", Game.received("network").getString("status"));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connectivity broadcast makes the game send the new status again, with no new request,
        // to the callback the first call named.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Game.idle();
        assertEquals("cellular", Game.received("network").getString("status"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The status still arrives under network, not under this call's ignored name, so the first
        // callback stays the one used; with no active network it reads offline.
        Game.call("getNetworkStatus", "{\"to_be_called\":\"ignored\"}");
        assertEquals("offline", Game.received("network").getString("status"));
    }

    @Test
    public void aSoundFromAUrlPlaysUntilStopped() throws Exception {
        String url = "https://omg.example/jackpot.mp3";
        // Gives the URL a duration of 5000 ms and no preparation delay, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records each created player in order, so players.get(n) is the n-th player the game
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            // As on a device, a call the player's state doesn't allow throws.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });

        Game.call("playSoundFromUrl", "{\"url\":\"" + url + "\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Playing the same URL again releases the first player, which moves it to END, before a
        // new one plays.
        Game.call("playSoundFromUrl", "{\"url\":\"" + url + "\"}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Stopping releases the current, second player.
        Game.call("stopSoundFromUrl", "{}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        String unreachable = "https://omg.example/missing.mp3";
        // Setting this URL as the source throws, and the game is expected to release that third
        // player rather than leave it open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        Game.call("playSoundFromUrl", "{\"url\":\"" + unreachable + "\"}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    /**
     * Confirms the age gate's first dialog, then sets the date picker to the same day yearsAgo
     * years back and confirms it. Game.idle after each click lets the next dialog or the answer
     * appear.
     */
    private void answerAgeGate(int yearsAgo) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR) - yearsAgo, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
    }

    @Test
    public void theAgeGateAsksForTheBirthDateWhereAnAgeApplies() throws Exception {
        // With no config, a config that is not valid JSON, or one whose keys don't cover this
        // device, no check applies and the answer is 0 at once.
        for (String config : new String[] {"", ",\"ageGateConfig\":\"{bad\"", ",\"ageGateConfig\":\"{\\\"de,fr\\\":18}\""}) {
            // Cleared each round so a stale answer can't pass the check.
            AndroidNDKHelper.received.clear();
            Game.call("executeAgeGateCheck", "{\"to_be_called\":\"age\"" + config + "}");
            assertEquals("0", result("age"));
        }

        Game.call("executeAgeGateCheck", "{\"to_be_called\":\"age\",\"ageGateConfig\":\"{\\\"us,ca\\\":18}\"}");
        // A birth date exactly 18 years back meets the age of 18, so the answer is 1.
        answerAgeGate(18);
        assertEquals("1", result("age"));

        AndroidNDKHelper.received.clear();
        Game.call("executeAgeGateCheck", "{\"to_be_called\":\"age\",\"ageGateConfig\":\"{\\\"all\\\":21}\"}");
        // 20 years is below the required 21, so no answer is sent and a dialog states the minimum
        // age instead.
        answerAgeGate(20);
        assertEquals(null, Game.received("age"));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must be at least 21 years old to play.",
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sharingAndComposersStartTheirScreens() throws Exception {
        ShadowActivity screens = shadowOf(activity);
        // The text is wrapped in a chooser that holds the share intent as its extra.
        Game.call("shareNative", "{\"body\":\"Come spin\"}");
        Intent chooser = screens.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Come spin", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Game.call("shareWithWhatsApp", "{\"body\":\"Come spin\"}");
        // The WhatsApp share is also a chooser, around an intent bound to the com.whatsapp
        // package.
        assertEquals("com.whatsapp", ((Intent) screens.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        Game.call("openNativeSmsComposer", "{\"body\":\"Come spin\"}");
        Intent sms = screens.getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Come spin", sms.getStringExtra("sms_body"));

        // The recipients are joined into a single comma-separated address, and the HTML body comes
        // out as plain text with its tags dropped.
        Game.call("openNativeMailComposer", "{\"to\":[\"a@omg.example\",\"b@omg.example\"],\"subject\":\"Hi\",\"body\":\"<b>Spin</b>\"}");
        Intent mail = screens.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@omg.example,b@omg.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Spin", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Game.call("openLinkNatively", "{\"link\":\"https://omg.example/news\"}");
        assertEquals("https://omg.example/news", screens.getNextStartedActivity().getDataString());

        // From here a started screen must resolve to an installed activity, and none handles
        // WhatsApp, so the game shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Game.call("shareWithWhatsApp", "{\"body\":\"Come spin\"}");
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreCheckedAndTheGivenOnesRequested() {
        // Permissions start denied; granting one to the application makes the check pass.
        assertFalse(PermissionsHelper.selfPermissionGranted(Manifest.permission.READ_PHONE_STATE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionsHelper.selfPermissionGranted(Manifest.permission.READ_PHONE_STATE));

        // The given permissions and request code reach the activity's permission request
        // unchanged.
        PermissionsHelper.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }
}

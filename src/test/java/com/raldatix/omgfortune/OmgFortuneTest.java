/*
 * Checks OmgFortune through Game: the launch setup and the device-token reply, coupon links from
 * start-up intents and later ones, the config suffix, the volume keys, the wake lock across pause
 * and resume, redraws on orientation flips, the release log, and a device-token request held until
 * the phone-state permission result. Each test launches afresh and passes a to_be_called name,
 * then reads the game layer's reply back under that name.
 */
package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.cooladata.android.CoolaDataTracker;
import com.crashlytics.android.Crashlytics;
import com.easyndk.classes.AndroidNDKHelper;
import com.ironsource.mediationsdk.IronSource;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OmgFortuneTest {

    /**
     * Wraps a URI in a VIEW intent, the way a tapped link arrives.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchSetsUpTheGameAndAnswersTheDeviceTokens() throws Exception {
        OmgFortune activity = Game.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine's GL view must be the first child of the content view.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // The production CoolaData token is chosen when no config suffix has been given. The
        // config test shows the other case.
        assertEquals("YOUR_COOLADATA_PROD_TOKEN", CoolaDataTracker.appKey);
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.getInstance().devKey);
        // 36 characters is the length of a UUID's text form.
        assertEquals(36, AppsFlyerLib.getInstance().customerUserId.length());

        // to_be_called names the callback that the reply is sent under, so the reply is read back
        // with received on tokens.
        Game.call("requestDeviceTokens", "{\"to_be_called\":\"tokens\"}");
        JSONObject tokens = Game.received("tokens");
        assertEquals(36, tokens.getString("pushToken").length());
        assertEquals("1.0.0", tokens.getString("applicationVersion"));
        assertEquals("true", tokens.getString("success"));
        // A positive value shows that the Crashlytics start time set by OmgApplication reached the
        // reply.
        assertTrue(tokens.getJSONObject("timestamps").getLong("crashlytics_init") > 0);
        assertTrue(tokens.getString("AndroidKeyHash").length() > 20);
    }

    @Test
    public void aCouponLinkReachesTheGameLayerOnLaunchAndOnNewIntent() throws Exception {
        ActivityController<OmgFortune> controller =
                Game.launch(link("https://promo.example/?lfp_coupon_id=c1&lfp_coupon_publisher=p1&lfp_coupon_guid=g1&adref=a1"));
        // Each lfp_coupon_ query parameter lands in its own field of the reply.
        JSONObject coupon = Game.received("handleExternalPromotionEvent");
        assertEquals("c1", coupon.getString("couponId"));
        assertEquals("p1", coupon.getString("couponPublisherId"));
        assertEquals("g1", coupon.getString("couponGuid"));

        // Registers promo as the name for later promotion replies, so the push intent below is
        // answered there.
        Game.call("handleExternalPromotionEvent", "{\"to_be_called\":\"promo\"}");
        Intent push = new Intent();
        // type4 reaches the game layer as type 4, and a coupon guid missing from the extras comes
        // through as an empty string, not null.
        push.putExtra("push_type", "type4");
        push.putExtra("couponId", "c2");
        push.putExtra("adref", "a2");
        controller.newIntent(push);
        coupon = Game.received("promo");
        assertEquals("4", coupon.getString("type"));
        assertEquals("c2", coupon.getString("couponId"));
        assertEquals("", coupon.getString("couponGuid"));
    }

    @Test
    public void aNestedTargetUrlOrAUParameterCarriesTheRealLink() throws Exception {
        // Covers three ways a link can arrive: as the target_url inside the app-link bundle,
        // encoded as the u parameter of a wrapping link, and as a custom-scheme URI with a single
        // parameter.
        Intent nested = new Intent(Intent.ACTION_MAIN);
        Bundle applinkData = new Bundle();
        applinkData.putString("target_url", "https://promo.example/?lfp_coupon_guid=nested");
        nested.putExtra("al_applink_data", applinkData);
        Game.launch(nested);
        assertEquals("nested", Game.received("handleExternalPromotionEvent").getString("couponGuid"));

        // Uri.encode keeps the inner link's own query inside the u value instead of letting it
        // split into parameters of the outer link.
        Game.launch(link("https://l.example/?u=" + Uri.encode("https://promo.example/?lfp_coupon_guid=inner")));
        assertEquals("inner", Game.received("handleExternalPromotionEvent").getString("couponGuid"));

        Game.launch(link("omgfortune://open?lfp_coupon_id=alone"));
        assertEquals("alone", Game.received("handleExternalPromotionEvent").getString("couponId"));
    }

    @Test
    public void aConfigSuffixIsSentOnceRegisteredAndChoosesTheDevelopmentToken() throws Exception {
        ActivityController<OmgFortune> controller = Game.launch(new Intent(Intent.ACTION_MAIN));
        // Asked before any suffix is known, the request gets no reply yet. It is answered once a
        // suffix arrives.
        Game.call("handleAppConfigData", "{\"to_be_called\":\"config\"}");
        assertNull(Game.received("config"));

        Intent intent = new Intent();
        intent.putExtra("config_suffix", "_qa");
        // The suffix comes on a later intent. The waiting request is answered then, and _qa also
        // switches CoolaData to the development token.
        controller.newIntent(intent);
        assertEquals("_qa", Game.received("config").getString("config_suffix"));
        assertEquals("YOUR_COOLADATA_DEV_TOKEN", CoolaDataTracker.appKey);
        // The launch had no link and this intent carries only a suffix, so no promotion event is
        // ever sent.
        assertNull(Game.received("handleExternalPromotionEvent"));
    }

    @Test
    public void volumeKeysChangeTheMusicVolumeAndOtherKeysAreLeftAlone() {
        OmgFortune activity = Game.launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5 lets one step each way be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // False leaves the key to the default handling, and the volume is unchanged.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theWakeLockIsHeldOnlyWhileResumedAndTheAdSdkIsTold() {
        ActivityController<OmgFortune> controller = Game.launch(new Intent(Intent.ACTION_MAIN));
        // The lock is held after launch and let go on pause, and IronSource follows the same pause
        // and resume.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(IronSource.resumed);

        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(IronSource.resumed);

        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void onlyAFlipBetweenTheLandscapesAsksForARedraw() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Added before launch so the activity finds an accelerometer to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        Game.launch();
        // Taken after launch so that redraws during start-up are not counted.
        int redraws = AndroidNDKHelper.redrawRequests;

        float[][] tilts = {{9.8f, 0, 0}, {0, 9.8f, 0}, {-9.8f, 0, 0}, {0, -9.8f, 0}};
        // Each rotation is set on the display before its tilt is sent, so the activity reads the
        // matching rotation when it handles the event.
        int[] rotations = {1, 1, 0, 3};
        for (int i = 0; i < tilts.length; i++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[i]);
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, tilts[i]).build());
        }
        // 1 redraws, 1 again and 0 (portrait) do not, 3 redraws
        assertEquals(redraws + 2, AndroidNDKHelper.redrawRequests);
    }

    @Test
    public void theEnginesReleaseLogGoesToCrashlytics() {
        Game.launch().writeReleaseLog("engine line");
        // Only the last Crashlytics log is checked, since start-up may write lines of its own.
        assertEquals("engine line", Crashlytics.logs.get(Crashlytics.logs.size() - 1));
    }

    @Test
    public void aPermissionResultAnswersAHeldDeviceTokenRequest() throws Exception {
        // Only created: not resumed, and the looper not run, so the token request below is not
        // answered on its own.
        OmgFortune activity = Game.build(new Intent(Intent.ACTION_MAIN)).create().get();
        // Sent directly rather than through Game.call, so no idle runs before the check.
        AndroidNDKHelper.ReceiveCppMessage("{\"calling_method_name\":\"requestDeviceTokens\","
                + "\"calling_method_params\":{\"to_be_called\":\"held\"}}");
        assertNull(Game.received("held"));

        // Any other request code leaves the held request unanswered.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(Game.received("held"));
        activity.onRequestPermissionsResult(OmgFortune.PERMISSIONS_REQUEST_READ_PHONE_STATE, new String[0], new int[0]);
        // With no token obtained, the reply carries an empty pushToken.
        assertEquals("", Game.received("held").getString("pushToken"));
    }
}

/*
 * Drives the game layer's analytics and ad calls through Game.call with JSON arguments, then
 * checks what reached the recorded tracker state: the CoolaData event queue, Facebook app events,
 * Google Analytics hits, AppsFlyer events, Crashlytics keys and the IronSource user ids. Each test
 * starts from a fresh launch in setUp. Answers sent back to the game are read with Game.received
 * under the name given in to_be_called. Results that build on earlier calls, such as the
 * interstitial kept after a close, depend on the order of the calls within a test.
 */
package com.raldatix.omgfortune.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.cooladata.android.CoolaDataTracker;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.raldatix.omgfortune.Game;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdsTest {

    @Before
    public void setUp() {
        // Every call below goes to the launched game, so this must run before each test.
        Game.launch();
    }

    /**
     * Returns the most recent Google Analytics hit; with no hits recorded the index is -1 and the
     * get fails, so call it only after a trackGAEvent.
     */
    private static Map<String, String> lastHit() {
        return Tracker.hits.get(Tracker.hits.size() - 1);
    }

    @Test
    public void coolaEventsLoseTheirControlKeysAndMayGoToFacebookToo() throws Exception {
        Game.call("setupCoolaTracker", "{\"coolaKey\":\"game-key\"}");
        assertEquals("game-key", CoolaDataTracker.appKey);

        AppEventsLogger.events.clear();
        // The control keys to_be_called, eventName and UserId are expected to leave the
        // properties, and UserId comes back as the event's userId. The string NULL becomes a JSON
        // null. sendFBAppEvent true also logs the event to Facebook, where the null bonus is left
        // out.
        Game.call("trackCoolaEvent", "{\"to_be_called\":\"x\",\"eventName\":\"spin\",\"UserId\":\"u1\",\"bet\":\"10\",\"bonus\":\"NULL\",\"sendFBAppEvent\":\"true\"}");
        JSONObject event = CoolaDataTracker.queue.get(CoolaDataTracker.queue.size() - 1);
        assertEquals("spin", event.getString("eventName"));
        assertEquals("u1", event.getString("userId"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("10", properties.getString("bet"));
        assertTrue(properties.isNull("bonus"));
        assertFalse(properties.has("eventName") || properties.has("UserId") || properties.has("to_be_called"));
        Bundle facebook = AppEventsLogger.events.get("spin");
        assertEquals("10", facebook.getString("bet"));
        assertEquals("u1", facebook.getString("userId"));
        assertFalse(facebook.containsKey("bonus"));

        // Without sendFBAppEvent the event is still queued for CoolaData, but nothing reaches
        // Facebook, so no lose entry appears.
        Game.call("trackCoolaEvent", "{\"eventName\":\"lose\",\"UserId\":\"u1\"}");
        assertEquals("lose", CoolaDataTracker.queue.get(CoolaDataTracker.queue.size() - 1).getString("eventName"));
        assertFalse(AppEventsLogger.events.containsKey("lose"));
    }

    @Test
    public void gaEventsTimingsAndAppsFlyerEvents() throws Exception {
        // An event hit carries category, action, label and value in &ec, &ea, &el and &ev. Each
        // customValues pair becomes a field of its own, and the number 2 arrives as the string 2.
        Game.call("trackGAEvent", "{\"category\":\"slots\",\"action\":\"spin\",\"label\":\"vegas\",\"value\":\"7\",\"customValues\":{\"cd1\":\"x\",\"n\":2}}");
        Map<String, String> hit = lastHit();
        assertEquals("event", hit.get("&t"));
        assertEquals("slots", hit.get("&ec"));
        assertEquals("spin", hit.get("&ea"));
        assertEquals("vegas", hit.get("&el"));
        assertEquals("7", hit.get("&ev"));
        assertEquals("x", hit.get("cd1"));
        assertEquals("2", hit.get("n"));
        // A value that is not a whole number, such as 7.5, is expected to be sent as 0 rather than
        // rounded.
        Game.call("trackGAEvent", "{\"category\":\"slots\",\"action\":\"spin\",\"value\":\"7.5\"}");
        assertEquals("0", lastHit().get("&ev"));

        // The interval key turns the call into a timing hit: 2.7 comes out as 2 in &utt, so the
        // fraction is dropped, and name goes to &utv.
        Game.call("trackGAEvent", "{\"category\":\"load\",\"interval\":\"2.7\",\"name\":\"lobby\",\"label\":\"cold\"}");
        hit = lastHit();
        assertEquals("timing", hit.get("&t"));
        assertEquals("2", hit.get("&utt"));
        assertEquals("lobby", hit.get("&utv"));

        List<String> events = AppsFlyerLib.getInstance().events;
        // The value object is logged after the name as a map, giving af_purchase
        // {af_revenue=1.99}.
        Game.call("trackAppsFlyerEvent", "{\"name\":\"af_purchase\",\"value\":{\"af_revenue\":1.99}}");
        assertEquals("af_purchase {af_revenue=1.99}", events.get(events.size() - 1));
        int count = events.size();
        // Without a value nothing is logged, so the count stays the same.
        Game.call("trackAppsFlyerEvent", "{\"name\":\"af_purchase\"}");
        assertEquals(count, events.size());
    }

    @Test
    public void crashlyticsKeysOfHandledTypesAreSet() throws Exception {
        // Strings, booleans, doubles and values that fit an int are set as keys. 12345678901 is
        // beyond the int range and the nested object has no handled type, so neither is set.
        Game.call("addCrashlyticsKeys", "{\"level\":\"12\",\"vip\":true,\"balance\":1.5,\"spins\":3,\"big\":12345678901,\"nested\":{}}");
        assertEquals("12", Crashlytics.keys.get("level"));
        assertEquals(true, Crashlytics.keys.get("vip"));
        assertEquals(1.5, Crashlytics.keys.get("balance"));
        assertEquals(3, Crashlytics.keys.get("spins"));
        assertFalse(Crashlytics.keys.containsKey("big") || Crashlytics.keys.containsKey("nested"));
    }

    @Test
    public void adsInitLoadAndShowReportToTheGameLayer() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so each ad answer is already sent
        // when its call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Game.call("initAdsSdk", "{\"to_be_called\":\"ads\",\"ironSourceAppId\":\"app1\",\"kLFGDeviceIdKey\":\"dev1\"}");
        assertEquals("success", Game.received("ads").getString("result"));
        // kLFGDeviceIdKey from the init call becomes the IronSource user id.
        assertEquals("dev1", IronSource.userId);

        // No interstitial is loaded yet, so the check fails, yet showing one is still expected to
        // report success.
        Game.call("checkVideoAd", "{\"to_be_called\":\"check\",\"isInterstitial\":\"true\"}");
        assertEquals("failed", Game.received("check").getString("result"));
        Game.call("showAd", "{\"to_be_called\":\"interstitial\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Game.received("interstitial").getString("result"));
        // the next one is loaded on close and kept, not shown
        Game.call("checkVideoAd", "{\"to_be_called\":\"check\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Game.received("check").getString("result"));

        // The rewarded video check succeeds straight away here.
        Game.call("checkVideoAd", "{\"to_be_called\":\"check\",\"isInterstitial\":\"false\"}");
        assertEquals("success", Game.received("check").getString("result"));
        // The reward placement set here is what the video answer reports as placementName,
        // rewardName and rewardAmount, with the amount as the string 100.
        IronSource.rewardPlacement = new Placement("Home", "coins", 100);
        Game.call("showAd", "{\"to_be_called\":\"video\",\"isInterstitial\":\"false\",\"dynamicUserId\":\"dyn\"}");
        JSONObject video = Game.received("video");
        assertEquals("success", video.getString("result"));
        assertEquals("Home", video.getString("placementName"));
        assertEquals("coins", video.getString("rewardName"));
        assertEquals("100", video.getString("rewardAmount"));
        // adStart and adEnd are numeric strings, and the end may not come before the start.
        assertTrue(Long.parseLong(video.getString("adEnd")) >= Long.parseLong(video.getString("adStart")));
        assertEquals("dyn", IronSource.dynamicUserId);

        // A second show right after the first fails, and its answer still carries placementName,
        // left empty.
        Game.call("showAd", "{\"to_be_called\":\"video\",\"isInterstitial\":\"false\"}");
        assertEquals("failed", Game.received("video").getString("result"));
        assertEquals("", Game.received("video").getString("placementName"));
    }
}

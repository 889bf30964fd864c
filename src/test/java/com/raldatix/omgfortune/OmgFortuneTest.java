package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cooladata.android.CoolaDataTracker;
import com.raldatix.omgfortune.helper.OmgIdentifiers;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmgFortuneTest {

    @Test
    public void launchShowsTheEngineAndAnswersTheDeviceTokens() throws Exception {
        OmgFortune activity = Game.launch();
        assertTrue(activity.findViewById(android.R.id.content) != null);
        assertEquals("YOUR_COOLADATA_PROD_TOKEN", CoolaDataTracker.appKey);

        Game.call("requestDeviceTokens", "{\"to_be_called\":\"tokens\"}");
        JSONObject tokens = Game.received("tokens");
        assertNotNull(tokens);
        assertEquals(36, tokens.getString("pushToken").length());
        assertEquals("1.0.0", tokens.getString("applicationVersion"));
    }
}

// Stand-in for cocos2d-x's Cocos2dxActivity: an Activity that shows the view onCreateView() gives.
// The engine itself (renderer, native game) is not part of this project.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // Shows the view only, while the engine's onCreate also loads the native library and sets
        // a renderer.
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public static Context getContext() {
        return sContext;
    }

    /** Called by the engine with each line of its release log. */
    public void writeReleaseLog(String msg) {
    }
}

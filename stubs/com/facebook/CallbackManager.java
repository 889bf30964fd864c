// Stand-in for the Facebook SDK's CallbackManager. The SDK's screens (login, share, game request)
// are started for a result; their answer comes back here from Activity.onActivityResult and goes,
// by request code, to the callback registered for that kind of screen. An answer that is not
// RESULT_OK is a cancel; one with an "error" extra is an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public interface ResultReader<RESULT> {
        RESULT read(Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    private interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public <RESULT> void registerCallback(int requestCode, final FacebookCallback<RESULT> callback, final ResultReader<RESULT> reader) {
        callbacks.put(requestCode, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.getStringExtra("error") != null) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(reader.read(data));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

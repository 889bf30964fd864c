// Stand-in for EasyNDK's AndroidNDKHelper, the bridge between the C++ game layer and Java. The game
// layer calls the receiver's public methods by name through ReceiveCppMessage; what Java sends back
// is kept in `received` and logged, in EasyNDK's message form, for whoever plays the game layer.
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AndroidNDKHelper {
    private static final String TAG = "AndroidNDKHelper";
    private static final String METHOD_NAME = "calling_method_name";
    private static final String METHOD_PARAMS = "calling_method_params";

    private static Object receiver;
    public static final List<JSONObject> received = new ArrayList<JSONObject>();
    public static int redrawRequests;

    public static void SetNDKReciever(Object callReceiver) {
        receiver = callReceiver;
    }

    /** The game layer's call: {"calling_method_name": name, "calling_method_params": {...}}. */
    public static void ReceiveCppMessage(String json) throws Exception {
        JSONObject message = new JSONObject(json);
        JSONObject params = message.optJSONObject(METHOD_PARAMS);
        receiver.getClass().getMethod(message.getString(METHOD_NAME), JSONObject.class)
                .invoke(receiver, params != null ? params : new JSONObject());
    }

    public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
        JSONObject message = new JSONObject();
        try {
            message.put(METHOD_NAME, methodToCall);
            message.put(METHOD_PARAMS, paramList);
        } catch (JSONException e) {
        }
        received.add(message);
        Log.i(TAG, "to game layer: " + message);
    }

    public static void CallForceRedraw() {
        redrawRequests++;
        Log.i(TAG, "redraw");
    }
}

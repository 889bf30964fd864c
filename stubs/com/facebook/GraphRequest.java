// Stand-in for the Facebook SDK's GraphRequest; there is no Graph API here. "me" answers from the
// current token; any other path answers with the body a test put in `responses`, else an error.
// Each request executed is kept in `executed`.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static final Map<String, String> responses = new HashMap<String, String>();
    public static final List<GraphRequest> executed = new ArrayList<GraphRequest>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Answers at once on the calling thread and returns nothing, while the SDK's executeAsync runs
     * the request on a background thread, returns a GraphRequestAsyncTask and calls back later.
     */
    public void executeAsync() {
        executed.add(this);
        callback.onCompleted(respond());
    }

    private GraphResponse respond() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        String body = responses.get(graphPath);
        if ("me".equals(graphPath)) {
            try {
                body = new JSONObject().put("id", accessToken.getUserId()).toString();
            } catch (JSONException e) {
            }
        }
        if (body == null) {
            return new GraphResponse(null, new FacebookRequestError("No answer for " + graphPath));
        }
        return new GraphResponse(body, null);
    }
}

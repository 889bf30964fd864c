// Stand-in for the Facebook SDK's GraphRequestAsyncTask.
package com.facebook;

public class GraphRequestAsyncTask {
    private final GraphRequestBatch requests;

    public GraphRequestAsyncTask(GraphRequest... requests) {
        this.requests = new GraphRequestBatch(requests);
    }

    /**
     * Runs the requests at once on this thread, unlike the SDK's AsyncTask.
     */
    public GraphRequestAsyncTask execute() {
        requests.executeAsync();
        return this;
    }
}

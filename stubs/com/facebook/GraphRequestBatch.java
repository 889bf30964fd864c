// Stand-in for the Facebook SDK's GraphRequestBatch.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<GraphRequest>();

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests.addAll(Arrays.asList(requests));
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    /**
     * Runs each request separately and at once, not as one background batch call.
     */
    public void executeAsync() {
        for (GraphRequest request : requests) {
            request.executeAsync();
        }
    }
}

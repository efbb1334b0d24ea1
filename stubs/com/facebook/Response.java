/* Stand-in for the Facebook SDK's Response: the Graph stand-in's answer, no graph object when the request failed. */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {

    /**
     * A failure only leaves this null; the SDK's Response also reports the failure through
     * getError().
     */
    private final GraphObject graphObject;

    Response(final JSONObject json) {
        graphObject = json == null ? null : new GraphUser() {
            public JSONObject getInnerJSONObject() {
                return json;
            }

            public String getId() {
                return json.optString("id", null);
            }
        };
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}

/*
 * Stand-in for the Facebook SDK's Util (a sign-in service, not rebuilt): parses a Graph API
 * answer, turning an error answer into a FacebookError.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        }
        return json;
    }
}

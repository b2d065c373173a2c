/*
 * Maps the server's token JSON through Gson and keeps the current token in the app's private
 * kingid_sdk preferences as that same JSON. Writing and reading share one key, and reading parses
 * through convertToObj, so a stored entry always yields either a token with a value or null.
 */
package com.solvevia.kingidsdk.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

public class AccessToken {

    private static final String PREFERENCES = "kingid_sdk";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    /** The token in the server's JSON, or null when there is none. */
    public static AccessToken convertToObj(String json) {
        try {
            AccessToken token = new Gson().fromJson(json, AccessToken.class);
            // A null or empty body, or JSON without access_token, parses to null or to a token
            // without a value, and all of these end as null.
            return token == null || token.accessToken == null ? null : token;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void setAccessToken(Context context, AccessToken token) {
        // apply writes to disk later but updates the in-memory preferences at once, so
        // getCurrentAccessToken sees the token immediately; a null token is stored as the JSON
        // text null, which reads back as null.
        preferences(context).edit().putString(KEY_ACCESS_TOKEN, new Gson().toJson(token)).apply();
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        return convertToObj(preferences(context).getString(KEY_ACCESS_TOKEN, null));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

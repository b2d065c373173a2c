/*
 * Builds the three sign-in server requests on one HTTP helper: getToken trades an authorization
 * code for a token, getUserInfo reads the profile with that token, and saveDeviceLogin reports the
 * device. Each takes its host from KingIdController.serverUrl, so the kingid.server system
 * property redirects all three. saveDeviceLogin reads the debug flag through
 * KingIdController.shared(), so a controller must be constructed first. A non-2xx status or any
 * exception ends as null, with the reason sent to Logger.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The calls to the sign-in server; each returns the answer's body, or null when it refuses or can't be reached. */
public final class KingIdAuthentication {

    public static final String TAG = KingIdAuthentication.class.getName();

    private KingIdAuthentication() {
    }

    /**
     * Sent as a form POST with grant_type authorization_code; tokenUrl travels as redirect_uri,
     * the parameter the code was issued against.
     */
    public static String getToken(String clientId, String clientSecret, String tokenUrl, String code, boolean debug) {
        return request(KingIdController.serverUrl(debug) + "/sdk/token", null, form(
                "client_id", clientId, "client_secret", clientSecret, "redirect_uri", tokenUrl,
                "code", code, "grant_type", "authorization_code"));
    }

    public static String getUserInfo(String accessToken, boolean debug) {
        // A GET with no body; the token goes in a Bearer Authorization header.
        return request(KingIdController.serverUrl(debug) + "/sdk/userinfo", "Bearer " + accessToken, null);
    }

    public static String saveDeviceLogin(String deviceInfo, String accessToken, String clientId, String appName,
                                         String createdAt, String appVersion, String osVersion, String sign) {
        return request(KingIdController.serverUrl(KingIdController.shared().isDebug()) + "/sdk/device", null, form(
                "device_info", deviceInfo, "access_token", accessToken, "client_id", clientId, "app_name", appName,
                "created_at", createdAt, "app_version", appVersion, "os_version", osVersion, "sign", sign));
    }

    /**
     * Reads the arguments as name/value pairs, so their count must be even. Values are
     * percent-encoded and null becomes empty, so ("code", "a b", "state", null) gives
     * "code=a+b&state="; names are appended unencoded.
     */
    private static String form(String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    /** A POST of the form when there is one, else a GET. */
    private static String request(String url, String authorization, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are 15 seconds, so a silent server makes the call give up and return
            // null instead of blocking indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass, while 401
            // gives 4 and 503 gives 5, so the body of a refusal is never read.
            if (connection.getResponseCode() / 100 != 2) {
                Logger.log(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            // The whole body is buffered, then decoded as UTF-8.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Logger.log(TAG, url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, whether success, refusal or exception, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

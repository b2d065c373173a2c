/*
 * Holds the app's sign-in configuration and screen options, and starts KingIdAuthenActivity with
 * an authorize URL built from them. The constructor stores itself in a static field, so the most
 * recently constructed controller is what shared() returns and what other SDK code reads; shared()
 * is null until one exists. The setters' values are read only when login or changePassword builds
 * the Intent, so they must be set before those calls.
 */
package com.solvevia.kingidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.util.ArrayList;

public class KingIdController {

    /**
     * Overwritten by every constructor call and never cleared.
     */
    private static KingIdController instance;

    private final ControllerConfig config;
    /**
     * Defaults to FULL_SENSOR; the tests expect a value set here to become the sign-in screen's
     * requested orientation.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    private boolean disableExitLogin;
    private boolean enableShowButtonBackApple;
    /**
     * Null until setLoginWithApple is called; while null the ENABLE_LOGIN_APPLE extra is left out,
     * which the tests see as no appleID parameter on the page URL, whereas true and false both add
     * it.
     */
    private Boolean loginWithApple;
    /**
     * Sent to the screen as the PACKAGES extra; setPackages keeps the caller's own list, so later
     * changes to that list appear in the next Intent.
     */
    private ArrayList<String> packages = new ArrayList<>();

    public KingIdController(ControllerConfig config) {
        this.config = config;
        instance = this;
    }

    public static KingIdController shared() {
        return instance;
    }

    /** The sign-in server: the system property kingid.server, else the staging host when debug, else production. */
    public static String serverUrl(boolean debug) {
        // An empty property counts as unset; any non-empty value wins over the debug flag, which
        // is how the tests point every request at a local server.
        String server = System.getProperty("kingid.server");
        if (server != null && !server.isEmpty()) {
            return server;
        }
        return debug ? "https://gateway.auth-staging.example" : "https://login.auth.example";
    }

    public ControllerConfig getConfig() {
        return config;
    }

    public boolean isDebug() {
        return config.isDebug();
    }

    public int orientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isDisableExitLogin() {
        return disableExitLogin;
    }

    public void setDisableExitLogin(boolean disableExitLogin) {
        this.disableExitLogin = disableExitLogin;
    }

    public boolean isEnableShowButtonBackApple() {
        return enableShowButtonBackApple;
    }

    public void setEnableShowButtonBackApple(boolean enableShowButtonBackApple) {
        this.enableShowButtonBackApple = enableShowButtonBackApple;
    }

    public void setLoginWithApple(boolean loginWithApple) {
        this.loginWithApple = loginWithApple;
    }

    public void setPackages(ArrayList<String> packages) {
        this.packages = packages;
    }

    public String getVersionApp() {
        try {
            Context context = config.getContext();
            // Reads versionName of this app's own package; any failure, including a null context,
            // yields "" instead of an exception.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public void login(Activity activity) {
        startAuthen(activity, 1);
    }

    public void changePassword(Activity activity) {
        startAuthen(activity, 2);
    }

    /**
     * Action 1 is login and 2 is change password; both build the same authorize URL and differ
     * only in the ACTION_TYPE extra, for which the tests expect the screen to add change_pass=1.
     */
    private void startAuthen(Activity activity, int action) {
        // appendQueryParameter percent-encodes each value, so the redirect's ':' and '/' reach the
        // URL as %3A and %2F.
        String uri = Uri.parse(serverUrl(isDebug()) + "/sdk/authorize").buildUpon()
                .appendQueryParameter("client_id", config.getClientId())
                .appendQueryParameter("redirect_uri", config.getRedirectUri())
                .appendQueryParameter("response_type", "code")
                .build().toString();
        Intent intent = new Intent(activity, KingIdAuthenActivity.class);
        intent.putExtra("URI", uri);
        intent.putExtra("ACTION_TYPE", action);
        intent.putStringArrayListExtra("PACKAGES", packages);
        if (loginWithApple != null) {
            // The cast unboxes the stored Boolean, which the null check above guarantees is
            // non-null.
            intent.putExtra("ENABLE_LOGIN_APPLE", (boolean) loginWithApple);
        }
        activity.startActivity(intent);
    }

    /**
     * An immutable bundle of what stays fixed for a controller's life: context, client id and
     * secret, redirect URI, debug flag, and the callback that receives the sign-in outcome.
     */
    public static class ControllerConfig {

        private final Context context;
        private final String clientId;
        private final String clientSecret;
        private final String redirectUri;
        private final boolean debug;
        private final OnKingIdLoginCallback loginCallback;

        public ControllerConfig(Context context, String clientId, String clientSecret, String redirectUri,
                                boolean debug, OnKingIdLoginCallback loginCallback) {
            this.context = context;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.redirectUri = redirectUri;
            this.debug = debug;
            this.loginCallback = loginCallback;
        }

        public Context getContext() {
            return context;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public boolean isDebug() {
            return debug;
        }

        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }
    }
}

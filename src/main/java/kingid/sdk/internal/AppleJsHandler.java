/*
 * Holds the WebView and its hosting Activity, both final and set at construction, so each instance
 * serves exactly one sign-in screen.
 */
package kingid.sdk.internal;

import android.app.Activity;
import android.webkit.WebView;

/** The object the sign-in page sees as KingSdkAppleHandler. */
public class AppleJsHandler {

    private final WebView webView;
    private final Activity activity;

    public AppleJsHandler(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}

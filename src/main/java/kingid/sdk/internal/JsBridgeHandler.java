/*
 * Keeps final references to one WebView and the Activity showing it, so an instance stays tied to
 * the screen that created it.
 */
package kingid.sdk.internal;

import android.app.Activity;
import android.webkit.WebView;

/** The object the sign-in page sees as KingBridgeHandler. */
public class JsBridgeHandler {

    private final WebView webView;
    private final Activity activity;

    public JsBridgeHandler(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}

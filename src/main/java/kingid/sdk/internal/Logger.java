/*
 * Writes every SDK message at Android's debug level under the caller's tag.
 */
package kingid.sdk.internal;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}

/*
 * Building one copies the calling thread's StrictMode policy with network access added, and that
 * change stays in force on the thread afterwards.
 */
package kingid.sdk.internal;

import android.app.Activity;
import android.os.StrictMode;

/** Lets the login screen make its device-login and user-info calls from the UI thread. */
public class SdkStarter {

    public SdkStarter(Activity activity) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
    }
}

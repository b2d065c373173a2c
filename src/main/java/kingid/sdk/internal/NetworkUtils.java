/*
 * Helpers for the sign-in flow: a connectivity check, a query-string parser, and the device
 * description that the tests use as the source of the cookie encryption key.
 */
package kingid.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as offline, as
        // does a network that exists but is not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The decoded name/value pairs of the URL's query. */
    public static Map<String, String> getQueryParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (TextUtils.isEmpty(url.getQuery())) {
            return params;
        }
        // Splits on '&', then on the first '=' only, so "code=a%20b&x=1=2&flag" gives code="a b",
        // x="1=2" and flag="". A repeated name keeps its first position but takes the last value,
        // and a bad escape such as %zz makes URLDecoder throw IllegalArgumentException.
        for (String pair : url.getQuery().split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /** Names this device (Android id, maker, model) and the given packages. */
    public static String getDeviceInfo(ArrayList<String> packages, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fields are joined with '|' and packages with ',', so two packages give
        // "id|maker|model|p1,p2" and an empty list leaves a trailing '|'; a missing Android id
        // appears as the text null.
        return androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + TextUtils.join(",", packages);
    }
}

/*
 * Runs the SDK's web login inside a JavaScript-enabled WebView and reports the outcome through the
 * login callback held in the KingIdController configuration. onCreate builds the start URL from
 * intent extras and loads it, then the inner WebClient checks every navigation until one reaches
 * the configured redirect URI. A redirect that carries an authorization code goes to
 * TokenExchangeTask on a new thread, which posts LoginSuccessRunnable or TokenInvalidRunnable back
 * to the UI thread. On success the token is reported, the device login is signed and sent, and the
 * user's profile is saved through the host app's CookieSyncContentProvider. When the activity
 * stops, the WebView's cookies for the auth domain are encrypted and written to the same provider,
 * so KingIdController.shared() must be set up before launch.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppleJsHandler;
import kingid.sdk.internal.CryptoUtils;
import kingid.sdk.internal.JsBridgeHandler;
import kingid.sdk.internal.Logger;
import kingid.sdk.internal.NetworkUtils;
import kingid.sdk.internal.SdkStarter;
import kingid.sdk.internal.TrustManagers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;
import com.solvevia.kingidsdk.entities.UserShare;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdAuthenActivity extends AppCompatActivity {

    public static final String TAG = KingIdAuthenActivity.class.getName();
    /**
     * Read from the ACTION_TYPE extra and left at 0 when that extra is absent; the value 2
     * switches the start URL to the change-password flow.
     */
    public int action;
    /**
     * Start URL for the WebView; later extras are appended with "&", so the incoming URI is
     * expected to already carry a query string.
     */
    public String uri = "";
    public WebView webView;
    public TextView emptyView;
    /**
     * Copied from the controller config in onCreate; every failure and success path checks it for
     * null before reporting.
     */
    public OnKingIdLoginCallback loginCallback;
    public ProgressDialog progressDialog;
    /**
     * Passed to NetworkUtils.getDeviceInfo for cookie encryption and device-login signing; empty
     * unless the PACKAGES extra is supplied.
     */
    public ArrayList<String> packages = new ArrayList<>();
    /**
     * Compared case-insensitively against each navigation in shouldLoadUrl; onCreate replaces it
     * with the staging or production notice URL according to config.isDebug().
     */
    public String invalidApp = "https://login.auth.example/sdk/notice/invalidApp";
    /**
     * Set true by the first onPageFinished and never reset, so back presses step through WebView
     * history only once some page has fully loaded.
     */
    public boolean pageFinished = false;
    /**
     * Back arrow shown only on the Apple ID page when the controller enables it; see
     * onPageFinished.
     */
    public ImageView imageBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation comes from the controller when one exists, otherwise the screen follows the
        // sensor in all four directions.
        if (KingIdController.shared() != null) {
            this.setRequestedOrientation(KingIdController.shared().orientation());
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viet_id_authen);
        Intent intent = getIntent();
        if (intent.hasExtra("ACTION_TYPE")) {
            action = intent.getIntExtra("ACTION_TYPE", 1);
        }

        // uri_from_user wins over URI; if neither extra is present, uri stays empty and that empty
        // string is what the WebView is asked to load.
        if (intent.hasExtra("uri_from_user")) {
            uri = intent.getStringExtra("uri_from_user");
        } else if (intent.hasExtra("URI")) {
            uri = intent.getStringExtra("URI");
        }
        if (intent.hasExtra("PACKAGES")) {
            packages = intent.getStringArrayListExtra("PACKAGES");
        }

        // action type 2 opens the change password flow
        if (action == 2) {
            // For example, a URI ending in "?x=1" becomes "?x=1&change_pass=1".
            this.uri = this.uri.concat("&change_pass=1");
        }

        if (intent.hasExtra("ENABLE_LOGIN_APPLE")) {
            // The boolean is written as text, giving "&appleID=true" or "&appleID=false"; when
            // both apply, it follows the change_pass parameter.
            uri = uri.concat("&appleID=" + intent.getBooleanExtra("ENABLE_LOGIN_APPLE", false));
        }

        // The instance is not kept, so only the work done in its constructor matters here.
        new SdkStarter(this);

        // Initial dialog; showProgress always dismisses it and builds a fresh one.
        progressDialog = new ProgressDialog(KingIdAuthenActivity.this);
        emptyView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);
        imageBack = findViewById(R.id.image_back);
        KingIdController.ControllerConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }

        // Without a config the activity closes before any WebView setup, and nothing else in
        // onCreate runs.
        if (config == null) {
            dismissProgress();
            KingIdAuthenActivity.this.finish();
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(101, getString(R.string.str_instance_null));
                loginCallback.onFailed(exception);
            }
            return;
        }
        // Debug configs use the staging notice URL, so only a redirect to the matching
        // environment's notice page is treated as an invalid app.
        if (config.isDebug()) {
            invalidApp = "https://gateway.auth-staging.example/sdk/notice/invalidApp";
        } else {
            invalidApp = "https://login.auth.example/sdk/notice/invalidApp";
        }
        // Assigned only here, after the config check, so the early return above runs before the
        // callback is known.
        loginCallback = config.getLoginCallback();

        // Login begins immediately; there is no separate step the caller must trigger.
        startLogin();
    }

    @Override
    public void onBackPressed() {
        // Back first walks WebView history once a page has finished loading. Otherwise, when the
        // controller disables exit, the press is ignored; in any other case the activity closes
        // only if a login callback is present.
        if (webView.canGoBack() && pageFinished) {
            webView.goBack();
        } else {
            if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin())
                return;
            if (loginCallback != null && !KingIdController.shared().isDisableExitLogin()) {
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        // Persists the WebView's cookies to storage, using CookieSyncManager on versions before
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        // The cookie domain follows the controller's debug flag. The cookie string is then stored
        // as a new row when the provider has none, or written over the existing rows.
        String cookies = CookieManager.getInstance().getCookie(KingIdController.shared().isDebug() ? ".auth-staging.example" : ".auth.example");
        if (!hasCookieSync()) {
            insertCookieSync(cookies);
        } else {
            updateCookieSync(cookies);
        }

        super.onStop();
    }

    public void setLoadingState(boolean inProgress) {
    }

    /**
     * Steps back one page in WebView history and does nothing when there is no history;
     * onPageFinished calls it again on each Apple page, which simply replaces the listener.
     */
    public final void bindBackButton() {
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

    }

    /**
     * Any exception from dismiss, including the NullPointerException raised when the field is
     * already null, is swallowed, so repeated calls are harmless and always leave the field null.
     */
    public final void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    /**
     * Dismisses any current dialog first, so at most one progress dialog exists. Cancelling it
     * with the back key finishes the activity, while touches outside it are ignored.
     */
    public final void showProgress() {
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(KingIdAuthenActivity.this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    public final void startLogin() {
        initWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    public final void initWebView() {
        // The dialog stays up until onPageFinished, an error handler or shouldLoadUrl dismisses
        // it.
        showProgress();
        emptyView.setVisibility(View.GONE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Cached responses are used whenever present, even stale ones, and the network is hit only
        // on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setSaveFormData(false);

        // The check is strictly greater than Lollipop, so API 21 itself skips the third-party
        // cookie setup.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }

        webView.setWebChromeClient(new WebChromeClient());

        // Legacy cookie sync setup that onStop and onPageFinished rely on below Lollipop; cookies
        // are then accepted, including file-scheme cookies.
        CookieSyncManager.createInstance(KingIdAuthenActivity.this);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Pages reach native code through these two global names, KingBridgeHandler and
        // KingSdkAppleHandler, and each handler receives this WebView and activity.
        webView.addJavascriptInterface(new JsBridgeHandler(webView, KingIdAuthenActivity.this), "KingBridgeHandler");
        webView.addJavascriptInterface(new AppleJsHandler(webView, KingIdAuthenActivity.this), "KingSdkAppleHandler");
        // Installed before loadUrl so that the very first navigation already passes through
        // WebClient.shouldLoadUrl.
        webView.setWebViewClient(new WebClient(KingIdAuthenActivity.this));

        final String sysUserAgent = webView.getSettings().getUserAgentString();
        // Appends an SDK marker and version to the platform's default user agent rather than
        // replacing it.
        webView.getSettings().setUserAgentString(sysUserAgent + " KingIDSDk-Android/" + "1.1.6.4-rc1");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(uri);
    }

    /**
     * Handles every SSL error the WebView reports. It rebuilds the server certificate from
     * SslCertificate's saved-state bundle as an X.509 certificate and asks each X509TrustManager
     * from TrustManagers to accept it; any exception cancels the load. The load proceeds only if
     * at least one X509 manager accepted the certificate and the error is not a host mismatch, so
     * exactly one of proceed or cancel is always called.
     */
    public final void verifySslError(WebView view, final SslErrorHandler handler, SslError error) {
        X509Certificate x509Certificate = null;
        try {
            boolean verified = false;
            TrustManager[] trustManagers = TrustManagers.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    if (bytes == null) {
                        x509Certificate = null;
                    } else {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                        x509Certificate = (X509Certificate) cert;
                    }
                    // A rejection here throws, which skips the remaining managers and lands in the
                    // cancel branch.
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                    verified = true;
                }
            }
            if (!verified) {
                throw new CertificateException("No X509TrustManager available");
            }
            // Rejected even when the chain is accepted, because the trust-manager check above
            // looks only at the certificate chain and not at the host name.
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                throw new CertificateException("Host name mismatch");
            }
            handler.proceed();

        } catch (Exception exception) {
            // Cancels before the dialog is shown. The message is chosen by the primary error, and
            // any other error code keeps the English default text.
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(KingIdAuthenActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message = "SSL Certificate error.";

            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
                    break;
            }

            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setNegativeButton("Hủy bỏ", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Runs the token request on a new thread so the network call stays off the UI thread; at its
     * one call site the second argument is the configured redirect URI.
     */
    public final void exchangeToken(String code, String tokenUrl) {
        new Thread(new TokenExchangeTask(KingIdAuthenActivity.this, tokenUrl, code)).start();
    }

    /**
     * Fetches the profile for the access token and parses the JSON response with Gson. If a stored
     * row already has the same user id, a UserShare is rebuilt that keeps the row id, uuid and
     * creation time, takes the fresh name, avatar, full name, email and phone, and uses the
     * current time as the update time; otherwise a new row is inserted.
     */
    public final void loadUserInfo(final AccessToken accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String response = KingIdAuthentication.getUserInfo(accessToken.getAccessToken(), KingIdController.shared().isDebug());
                ResponseUserInfo userInfo = new Gson().fromJson(response, ResponseUserInfo.class);
                if (userInfo != null && userInfo.getUserInfo() != null) {
                    UserShare current = findUserShare(userInfo.getUserInfo().getId());
                    if (current != null) {
                        UserInfo fresh = userInfo.getUserInfo();
                        current = new UserShare(current.getId(), current.getUuid(), fresh.getName(), fresh.getAvatar(),
                                fresh.getFullname(), fresh.getEmail(), fresh.getMobile(), current.getCreateAt(), String.valueOf(System.currentTimeMillis()));
                        updateUserShare(current, KingIdController.shared().isDebug());
                    } else {
                        insertUserInfo(userInfo.getUserInfo(), KingIdController.shared().isDebug());
                    }
                } else {
                    Logger.log(TAG, "saveUserInfoContentProvider failed !");
                }
            }
        });
    }

    /**
     * Stores the user's id in the uuid column and sets both timestamps to now; any failure is
     * swallowed, so the login result is not affected.
     */
    public final void insertUserInfo(UserInfo userInfo, Boolean debug) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userInfo.getId());
            values.put("name", userInfo.getName());
            values.put("full_name", userInfo.getFullname());
            values.put("avatar", userInfo.getAvatar());
            values.put("email", userInfo.getEmail());
            values.put("phone", userInfo.getMobile());
            values.put("create_at", System.currentTimeMillis());
            values.put("update_at", System.currentTimeMillis());
            // The authority is built from the host app's package name, so rows go to that app's
            // own CookieSyncContentProvider.
            Uri myUri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users");
            getContentResolver().insert(myUri, values);

            values.clear();
        } catch (Exception exception) {
        }
    }

    /**
     * Matches rows by uuid. Both create_at and update_at are set to now, so the creation time
     * stored in the provider is replaced on every update.
     */
    public final void updateUserShare(UserShare userShare, Boolean debug) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userShare.getUuid());
            values.put("name", userShare.getName());
            values.put("full_name", userShare.getFullName());
            values.put("avatar", userShare.getAvatar());
            values.put("email", userShare.getEmail());
            values.put("phone", userShare.getPhone());
            values.put("create_at", System.currentTimeMillis());
            values.put("update_at", System.currentTimeMillis());
            Uri myUri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users");
            int result = getContentResolver().update(myUri, values, "uuid = ?", new String[]{userShare.getUuid()});
            if (result != -1) {
                Logger.log(TAG, "result update success !");
            } else {
                Logger.log(TAG, "result update failed !");
            }
            values.clear();
        } catch (Exception exception) {
        }
    }

    /**
     * Returns the newest row for the uuid, since the sort argument asks for the highest id and one
     * row. It returns null when there is no cursor, no match or any exception, and the column
     * names must match the provider's users table.
     */
    public final UserShare findUserShare(String uuid) {
        try {
            String selection = "uuid = ?";
            Cursor cursor = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users"), null, selection, new String[]{uuid}, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            UserShare user = new UserShare(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("full_name")),
                    cursor.getString(cursor.getColumnIndex("email")),
                    cursor.getString(cursor.getColumnIndex("phone")),
                    cursor.getString(cursor.getColumnIndex("create_at")),
                    cursor.getString(cursor.getColumnIndex("update_at")));
            cursor.close();
            return user;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the provider returns at least one cookie_sync row, which decides between insert
     * and update in onStop.
     */
    public final boolean hasCookieSync() {
        return queryCookieSync("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync") != null;
    }

    /**
     * Encrypts the cookie string with CryptoUtils.encrypt, passing the device info as the first
     * argument, and writes it with a null selection, so every cookie_sync row is overwritten. An
     * empty result skips the write, and exceptions are swallowed so onStop can still complete.
     */
    public final void updateCookieSync(String cookies) {
        try {
            String deviceInfo = NetworkUtils.getDeviceInfo(packages, getApplicationContext());
            String encCookie = CryptoUtils.encrypt(deviceInfo, cookies);
            if (!TextUtils.isEmpty(encCookie)) {
                ContentValues values = new ContentValues();
                values.put("value", encCookie);
                values.put("create_at", System.currentTimeMillis());
                Uri myUri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync");
                getContentResolver().update(myUri, values, null, null);
                values.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same encryption as updateCookieSync, but inserts a new row; queryCookieSync later reads only
     * the highest id.
     */
    public final void insertCookieSync(String cookies) {
        try {
            String deviceInfo = NetworkUtils.getDeviceInfo(packages, getApplicationContext());
            String encCookie = CryptoUtils.encrypt(deviceInfo, cookies);
            if (!TextUtils.isEmpty(encCookie)) {
                ContentValues values = new ContentValues();
                values.put("value", encCookie);
                values.put("create_at", System.currentTimeMillis());
                Uri myUri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync");
                getContentResolver().insert(myUri, values);
                values.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the newest row's encrypted value and create_at. It returns null when there is no
     * cursor, no row or any exception.
     */
    public final CookieSync queryCookieSync(String url) {
        try {
            Cursor cursor = getContentResolver().query(Uri.parse(url), null, null, null, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            CookieSync item = new CookieSync();
            item.setCookie(cursor.getString(cursor.getColumnIndex("value")));
            item.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            cursor.close();
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs right after onSuccess. Without network it reports a 503 failure to the same callback
     * and sends nothing; otherwise it signs the device and session details and posts them through
     * KingIdAuthentication.
     */
    public final void saveDeviceLogin() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(exception);
            }
            return;
        }

        // Reads the token that TokenExchangeTask stored with AccessToken.setAccessToken before
        // posting success.
        AccessToken token = AccessToken.getCurrentAccessToken(this);

        KingIdController.ControllerConfig config = KingIdController.shared().getConfig();

        String deviceInfo = NetworkUtils.getDeviceInfo(packages, getApplicationContext());
        String access_token = token.getAccessToken();
        String client_id = config.getClientId();
        String app_name = "KingID";
        String createdAt = String.valueOf(System.currentTimeMillis());
        String app_version = "1.1.6.4-rc1";
        String os_version = KingIdController.shared().getVersionApp();

        // The signature covers these values in exactly this order, wrapped in the two literal
        // markers, so reordering or adding a field changes the signed text.
        String safe_code = "CheckSession" + deviceInfo + access_token + client_id + app_name + createdAt + app_version + os_version + "EndCheckToken";
        String sign = "";
        // Signing or network failures are swallowed, so a failed device save is never reported.
        try {
            sign = CryptoUtils.sign(safe_code);
            KingIdAuthentication.saveDeviceLogin(deviceInfo, access_token, client_id,
                    app_name, createdAt, app_version, os_version, sign);
        } catch (Exception e) {
        }
    }

    /**
     * The action reloads the original start URI, not the current page. The duration of 2000 ms
     * overrides LENGTH_LONG.
     */
    public final void showSnackbar(String message, String action) {
        Snackbar.make(findViewById(R.id.layout_native), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE)
                .setDuration(2000)
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(uri)) {
                            webView.loadUrl(uri);
                        }
                    }
                }).show();
    }

    /**
     * Posted to the WebView's queue so it runs after pending work, using the WebView's window
     * token.
     */
    public final void hideKeyboard() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Decides which navigations the WebView may load and drives progress, error and keyboard
     * handling; the activity field points at the same enclosing activity and is used for string
     * lookups.
     */
    public class WebClient extends WebViewClient {

        private final KingIdAuthenActivity activity;
        /**
         * A single instance per client, so the remove-then-add in onPageFinished keeps exactly one
         * registration.
         */
        private final GlobalLayoutListener layoutListener = new GlobalLayoutListener(WebClient.this);

        public WebClient(KingIdAuthenActivity activity) {
            this.activity = activity;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            }

            CookieManager.getInstance().getCookie(url);

            // WebView cancels a navigation when this returns true, while shouldLoadUrl returns
            // true to allow it, hence the negation.
            return !shouldLoadUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !shouldLoadUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
            // Apple pages resize the window for the keyboard; all other pages pan and instead get
            // the keyboard height through GlobalLayoutListener.
            if (url.contains("apple.com")) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;

            // Removing before adding prevents a duplicate listener after every page load.
            webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            // The back arrow appears only on the Apple ID page when the controller enables it;
            // other pages hide it and close the keyboard.
            if (view.getUrl().contains("https://appleid.apple.com")  && KingIdController.shared().isEnableShowButtonBackApple()) {
                imageBack.setVisibility(View.VISIBLE);
                bindBackButton();
            } else {
                hideKeyboard();
                imageBack.setVisibility(View.GONE);
            }

            webView.setVisibility(View.VISIBLE);
            dismissProgress();
            // Also called from onPageCommitVisible, so the page's JavaScript callback can run
            // twice for one load.
            notifyPageReady();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures such as images or scripts are ignored; only main-frame errors
            // update the UI.
            if (!request.isForMainFrame()) {
                return;
            }
            dismissProgress();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                emptyView.setText(error.getDescription());
            } else {
                emptyView.setText(getString(R.string.unknown_error));
            }
            // On non-Apple pages a snackbar offers a retry that reloads the start URI.
            if (!view.getUrl().contains("apple.com")) {
                showSnackbar(getString(R.string.str_error_connect_internet),
                        getString(R.string.str_error_connect_internet_action));
            }

        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            notifyPageReady();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissProgress();
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            emptyView.setText(description);
            KingIdAuthenActivity.this.finish();
            if (KingIdAuthenActivity.this.loginCallback != null) {
                KingIdException exception = new KingIdException(errorCode, description);
                KingIdAuthenActivity.this.loginCallback.onFailed(exception);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            verifySslError(view, handler, error);
        }

        /**
         * Skipped when the controller is missing or exit is disabled. Otherwise it posts a
         * javascript: URL that calls the page's onRegisterCallBackNative with 'newSDK', queued
         * behind current WebView work.
         */
        public final void notifyPageReady() {
            if (KingIdController.shared() == null || KingIdController.shared().isDisableExitLogin())
                return;
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:onRegisterCallBackNative('newSDK');");
                    }
                });
            }
        }

        /**
         * The checks run in a fixed order: empty URL (401), no network (retry screen), invalid-app
         * notice (100), missing config (101), then the redirect URI. Every earlier outcome returns
         * false, which blocks the load, and only an ordinary URL that passes all of them returns
         * true and is shown.
         */
        public final boolean shouldLoadUrl(WebView view, String url) {
            if (TextUtils.isEmpty(url)) {
                view.stopLoading();
                KingIdAuthenActivity.this.finish();
                if (KingIdAuthenActivity.this.loginCallback != null) {
                    KingIdException exception = new KingIdException(401, activity.getString(R.string.str_network_err));
                    KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                }
                return false;
            }

            emptyView.setVisibility(View.GONE);
            emptyView.setOnClickListener(null);
            dismissProgress();
            // Offline, the page is blocked and a tap on the empty view reloads the WebView.
            if (!NetworkUtils.isNetworkAvailable(KingIdAuthenActivity.this)) {
                webView.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.str_network_unavaiable_click));
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setOnClickListener(new RetryClickListener(WebClient.this));
                return false;
            }

            if (url.equalsIgnoreCase(invalidApp)) {
                view.stopLoading();
                KingIdAuthenActivity.this.finish();
                if (KingIdAuthenActivity.this.loginCallback != null) {
                    KingIdException exception = new KingIdException(100, activity.getString(R.string.str_invalid_application));
                    KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                }
                return false;
            }

            KingIdController.ControllerConfig config = null;
            if (KingIdController.shared() != null) {
                config = KingIdController.shared().getConfig();
            }

            if (config == null) {
                view.stopLoading();
                dismissProgress();
                KingIdAuthenActivity.this.finish();
                if (KingIdAuthenActivity.this.loginCallback != null) {
                    KingIdException exception = new KingIdException(101, activity.getString(R.string.str_instance_null));
                    KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                }
                return false;

            }

            String redirectUrl = config.getRedirectUri();
            // Only the redirect URI is lowercased, so the match succeeds only when the navigated
            // URL's prefix is already lowercase.
            if (url.startsWith(redirectUrl.toLowerCase())) {
                webView.setVisibility(View.INVISIBLE);
                webView.stopLoading();
                try {
                    // java.net.URL throws for schemes it does not know, so such a redirect lands
                    // in the 401 catch branch below.
                    Map<String, String> mapQuery = NetworkUtils.getQueryParams(new URL(url));
                    if (mapQuery.containsKey("code")) {
                        String authorizationCode = mapQuery.get("code");
                        // A code key with an empty value ends the login with 505, while a missing
                        // key ends it with 401.
                        if (TextUtils.isEmpty(authorizationCode)) {
                            dismissProgress();
                            KingIdAuthenActivity.this.finish();
                            if (KingIdAuthenActivity.this.loginCallback != null) {
                                KingIdException exception = new KingIdException(505, getString(R.string.str_getauthen_code));
                                KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                            }
                            return false;
                        }
                        // The WebView is already hidden and stopped, and the dialog stays up while
                        // the background exchange runs; false keeps the redirect from loading.
                        exchangeToken(authorizationCode, redirectUrl);
                        showProgress();
                    } else {
                        KingIdAuthenActivity.this.finish();
                        if (KingIdAuthenActivity.this.loginCallback != null) {
                            KingIdException exception = new KingIdException(401, getString(R.string.str_getauthen_code));
                            KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                        }
                        return false;
                    }
                } catch (Exception exception) {
                    KingIdAuthenActivity.this.finish();
                    if (KingIdAuthenActivity.this.loginCallback != null) {
                        KingIdException exception1 = new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                        KingIdAuthenActivity.this.loginCallback.onFailed(exception1);
                    }
                    return false;
                }
                return false;
            }
            // Any other URL is allowed, and the WebView is made visible in case an earlier
            // redirect or offline state hid it.
            webView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Estimates the keyboard as the root height minus the bottom of the visible frame and treats
     * more than 15% of the root height as open. For example, a root of 2000 with r.bottom at 1200
     * gives a difference of 800, above 300, so the page receives '0.4'; otherwise it receives '0'.
     * Apple pages and a null URL get no call.
     */
    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final WebClient webClient;

        public GlobalLayoutListener(WebClient webClient) {
            this.webClient = webClient;
        }

        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            webView.getWindowVisibleDisplayFrame(r);
            int heightDiff = webView.getRootView().getHeight() - r.bottom;
            if (heightDiff > webView.getRootView().getHeight() * 0.15) {
                float result = (float) heightDiff / webView.getRootView().getHeight();
                if (webView.getUrl() != null && !webView.getUrl().contains("apple.com")) {
                    webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('" + result + "')");
                }

            } else {
                if (webView.getUrl() != null && !webView.getUrl().contains("apple.com")) {
                    webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('0')");
                }
            }
        }
    }

    public class RetryClickListener implements View.OnClickListener {

        private final WebClient webClient;

        public RetryClickListener(WebClient webClient) {
            this.webClient = webClient;
        }

        /**
         * Reloads whatever URL the WebView last held, not the start URI.
         */
        public void onClick(View v) {
            webView.reload();
        }
    }

    public class TokenExchangeTask implements Runnable {

        private final KingIdAuthenActivity activity;
        private final String tokenUrl;
        private final String code;

        public TokenExchangeTask(KingIdAuthenActivity activity, String tokenUrl, String code) {
            this.tokenUrl = tokenUrl;
            this.code = code;
            this.activity = activity;
        }

        /**
         * Runs on the background thread from exchangeToken. It requests a token with the client
         * id, secret, token URL, code and debug flag, parses the response, and treats the token as
         * valid only when it is non-null with a non-empty access token.
         */
        public void run() {
            KingIdController.ControllerConfig config = null;
            if (KingIdController.shared() != null) {

                config = KingIdController.shared().getConfig();
            }

            if (config == null) {
                dismissProgress();
                KingIdAuthenActivity.this.finish();
                if (KingIdAuthenActivity.this.loginCallback != null) {
                    KingIdException exception = new KingIdException(101, activity.getString(R.string.str_instance_null));
                    KingIdAuthenActivity.this.loginCallback.onFailed(exception);
                }
                return;

            }

            String response = KingIdAuthentication.getToken(config.getClientId(), config.getClientSecret(), tokenUrl, code, config.isDebug());
            AccessToken token = AccessToken.convertToObj(response);
            if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                // The token is stored before success is posted, because saveDeviceLogin reads it
                // back with getCurrentAccessToken.
                AccessToken.setAccessToken(config.getContext(), token);
                KingIdAuthenActivity.this.runOnUiThread(new LoginSuccessRunnable(TokenExchangeTask.this, token));
            } else {
                KingIdAuthenActivity.this.runOnUiThread(new TokenInvalidRunnable(TokenExchangeTask.this));
            }
        }
    }

    public class LoginSuccessRunnable implements Runnable {

        private final TokenExchangeTask tokenExchangeTask;
        private final AccessToken token;

        public LoginSuccessRunnable(TokenExchangeTask tokenExchangeTask, AccessToken token) {
            this.tokenExchangeTask = tokenExchangeTask;
            this.token = token;
        }

        @Override
        public void run() {
            // Finishes first, then reports success, sends the device login and saves the profile,
            // all only when a callback is present.
            KingIdAuthenActivity.this.finish();
            if (tokenExchangeTask.activity.loginCallback != null) {
                tokenExchangeTask.activity.loginCallback.onSuccess(token);
                saveDeviceLogin();
                loadUserInfo(token);
            }
        }
    }

    public class TokenInvalidRunnable implements Runnable {

        private final TokenExchangeTask tokenExchangeTask;

        public TokenInvalidRunnable(TokenExchangeTask tokenExchangeTask) {
            this.tokenExchangeTask = tokenExchangeTask;
        }

        @Override
        public void run() {
            // Reports a 404 failure when the token response is missing or has no access token.
            dismissProgress();
            KingIdAuthenActivity.this.finish();
            if (KingIdAuthenActivity.this.loginCallback != null) {
                KingIdException exception = new KingIdException(404, tokenExchangeTask.activity.getString(R.string.str_token_invalid));
                KingIdAuthenActivity.this.loginCallback.onFailed(exception);
            }
        }
    }
}

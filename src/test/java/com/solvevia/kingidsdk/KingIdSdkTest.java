/*
 * Robolectric tests drive KingIdController and the sign-in screen against a local SignInServer,
 * whose address replaces the real host through the kingid.server property set once before any
 * test. Each test opens the screen from a plain host activity, feeds navigations and page events
 * straight to the screen's WebViewClient, and reads the URLs the WebView was asked to load.
 * Callback outcomes collect in results in arrival order. The shared database is read back through
 * the content provider, and stored cookies are decrypted by hand to check the encryption layout.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvevia.kingidsdk.entities.AccessToken;

import kingid.sdk.internal.NetworkUtils;
import kingid.sdk.internal.TrustManagers;
import kingid.stub.SignInServer;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KingIdSdkTest {

    /**
     * The controller's redirect URI; tests build callback URLs on it by hand so the screen treats
     * them as the sign-in result.
     */
    static final String REDIRECT = "https://app.example/callback";
    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
     */
    static SignInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback appends here in arrival order; tests read it by index, and awaitResults
     * checks its exact size.
     */
    final List<Object> results = new ArrayList<>();
    final OnKingIdLoginCallback callback = new OnKingIdLoginCallback() {
        public void onSuccess(AccessToken accessToken) {
            results.add(accessToken);
        }

        public void onFailed(KingIdException exception) {
            results.add(exception);
        }
    };
    /**
     * Constructing it makes it KingIdController.shared(); JUnit builds a new test object per test,
     * so each test starts with a fresh controller and default options.
     */
    final KingIdController controller = new KingIdController(
            new KingIdController.ControllerConfig(app, "app-1", "secret-1", REDIRECT, false, callback));
    KingIdAuthenActivity activity;
    WebView webView;
    WebViewClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports; the client id and secret
        // match the controller's config, so the code exchange succeeds.
        server = new SignInServer(0, "app-1", "secret-1");
        // Set before any controller call, so serverUrl returns this address whether debug is on or
        // off.
        System.setProperty("kingid.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    ActivityController<KingIdAuthenActivity> open(boolean changePassword) {
        // A plain activity used only to fire the controller's Intent; the Intent is taken from its
        // shadow instead of launching.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (changePassword) {
            controller.changePassword(host);
        } else {
            controller.login(host);
        }
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<KingIdAuthenActivity> screen =
                Robolectric.buildActivity(KingIdAuthenActivity.class, started).setup();
        activity = screen.get();
        webView = activity.findViewById(R.id.webview_login_native);
        // Each open replaces these three fields, so a test that reopens the screen works only on
        // the newest one.
        client = shadowOf(webView).getWebViewClient();
        return screen;
    }

    String loaded() {
        // Runs the tasks queued on the main looper, such as posted loadUrl calls, before reading
        // the last URL.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    void goOffline() {
        // A null active network is what isNetworkAvailable treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void assertFailed(int code, int message) {
        // Checks only the newest result, and fails with ClassCastException when that result is a
        // token.
        KingIdException failure = (KingIdException) results.get(results.size() - 1);
        assertEquals(code, failure.getCode());
        assertEquals(app.getString(message), failure.getMessage());
    }

    /** Signs the user in at the stand-in, as the page would, and hands the redirect to the screen. */
    void signIn(String username, String email, String mobile) throws Exception {
        // The extra query fields give the profile for the server to sign in; spaces in the full
        // name are written as '+'.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()
                + "&username=" + username + "&fullname=Nguyen+An&email=" + email + "&mobile=" + mobile).openConnection();
        // Redirects are not followed, so the 302's Location header, the redirect URI carrying the
        // code, can be handed to the screen as a navigation.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        client.shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
    }

    void awaitResults(int count) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds; each round idles the main looper so
        // callbacks posted there from background work can run.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so an extra callback fails the test too.
        assertEquals(count, results.size());
    }

    Cursor rows(String table) {
        // Newest rows come first through the "id DESC" sort order.
        return app.getContentResolver().query(Uri.parse("content://com.solvevia.kingidsdk.CookieSyncContentProvider/" + table),
                null, null, null, "id DESC");
    }

    @Test
    public void loginOpensTheSignInPage() {
        // Set before open, because the controller's options are read when the screen starts.
        controller.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        open(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        // onPageStarted is expected to dismiss the progress dialog the screen showed while
        // opening.
        client.onPageStarted(webView, loaded(), null);
        assertFalse(first.isShowing());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The SDK's marker must be appended to the platform user agent; only the suffix is
        // checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" KingIDSDk-Android/1.1.6.4-rc1"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("KingBridgeHandler"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("KingSdkAppleHandler"));
        // The redirect URI arrives percent-encoded, as Uri.Builder wrote it.
        assertEquals("http://127.0.0.1:" + server.port() + "/sdk/authorize?client_id=app-1"
                + "&redirect_uri=https%3A%2F%2Fapp.example%2Fcallback&response_type=code", loaded());
    }

    @Test
    public void changePasswordAndAppleOptionExtendThePageUrl() {
        open(true);
        // Action 2 adds change_pass=1; with loginWithApple still null, no appleID parameter
        // follows.
        assertTrue(loaded().endsWith("&response_type=code&change_pass=1"));
        controller.setLoginWithApple(true);
        open(false);
        // Once the option is set, its value is sent as appleID, and it comes after change_pass
        // when both apply.
        assertTrue(loaded().endsWith("&response_type=code&appleID=true"));
        controller.setLoginWithApple(false);
        open(true);
        assertTrue(loaded().endsWith("&change_pass=1&appleID=false"));
    }

    @Test
    public void screenWithoutConfigFinishesAtOnce() {
        // The controller with a null config becomes the shared one, and a screen built without an
        // Intent must finish during setup.
        new KingIdController(null);
        assertTrue(Robolectric.buildActivity(KingIdAuthenActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loginFailuresReachTheCallback() throws Exception {
        // Asks the server to authorize an unknown client without following redirects; the Location
        // of its answer is fed to the screen below and must map to code 100.
        HttpURLConnection unknownApp = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/sdk/authorize?client_id=other&redirect_uri=" + REDIRECT + "&response_type=code").openConnection();
        unknownApp.setInstanceFollowRedirects(false);
        // Each row gives a navigation URL, the expected error code and the expected message
        // resource: an empty URL, a callback without a code, and an undecodable %zz give 401,
        // while an empty code gives 505.
        Object[][] cases = {
                {"", 401, R.string.str_network_err},
                {unknownApp.getHeaderField("Location"), 100, R.string.str_invalid_application},
                {REDIRECT + "?state=1", 401, R.string.str_getauthen_code},
                {REDIRECT + "?code=", 505, R.string.str_getauthen_code},
                {REDIRECT + "?code=%zz", 401, R.string.str_getauthen_code},
        };
        for (Object[] failure : cases) {
            open(false);
            // true means the screen consumed the navigation; every case must also finish the
            // screen.
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) failure[0]));
            assertFailed((Integer) failure[1], (Integer) failure[2]);
            assertTrue(activity.isFinishing());
        }
        open(false);
        // The older error callback must pass its own code and description through unchanged.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", loaded());
        KingIdException failure = (KingIdException) results.get(results.size() - 1);
        assertEquals(-2, failure.getCode());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", failure.getMessage());
        assertTrue(activity.isFinishing());
        // Five table cases plus the page error make six failures.
        assertEquals(6, results.size());
    }

    @Test
    public void offlinePageShowsRetryView() {
        open(false);
        goOffline();
        TextView empty = activity.findViewById(R.id.textview_empty);
        // Offline, even the sign-in URL is intercepted instead of loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, loaded()));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.str_network_unavaiable_click), empty.getText().toString());
        // Tapping the retry text must reload the WebView exactly once.
        empty.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pageErrorShowsTextAndSnackbarReloads() {
        open(false);
        String page = loaded();
        // Loading another URL first shows that the snackbar's reload returns to the sign-in page
        // rather than to the last URL.
        webView.loadUrl("https://login.auth.example/other");
        // Every proxy method answers true, so isForMainFrame reports a main-frame error; a method
        // that returns anything but boolean would fail the cast.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);
        client.onReceivedError(webView, mainFrame, new WebResourceError() {
            public int getErrorCode() {
                return -6;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        assertEquals("net::ERR_CONNECTION_REFUSED", ((TextView) activity.findViewById(R.id.textview_empty)).getText().toString());
        // The snackbar appears only after queued main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.str_error_connect_internet), message.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(page, loaded());
    }

    @Test
    public void pageReadyRegistersCallbackAndKeyboardRatio() {
        open(false);
        client.onPageFinished(webView, loaded());
        // When the sign-in page finishes, the screen injects a call that registers the native
        // callback.
        assertEquals("javascript:onRegisterCallBackNative('newSDK');", loaded());
        assertEquals(View.GONE, activity.findViewById(R.id.image_back).getVisibility());
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // With no keyboard shown, the reported ratio is 0.
        assertEquals("javascript:onResizeScrollKeyBoardFromNative('0')", loaded());

        // Both options are set before the second open, which is when the screen reads them.
        controller.setEnableShowButtonBackApple(true);
        controller.setDisableExitLogin(true);
        open(false);
        webView.loadUrl("https://appleid.apple.com/auth/authorize");
        client.onPageFinished(webView, loaded());
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // On that other page neither script is injected, so the last load is still the page
        // itself.
        assertEquals("https://appleid.apple.com/auth/authorize", loaded());
        View back = activity.findViewById(R.id.image_back);
        shadowOf(webView).setCanGoBack(true);
        // With canGoBack true the back image shows, and clicking it calls goBack.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backKeyGoesBackOnceThePageFinished() {
        open(false);
        webView.loadUrl("https://login.auth.example/second");
        shadowOf(webView).setCanGoBack(true);
        client.onPageFinished(webView, loaded());
        // After onPageFinished, back navigates inside the WebView while it can go back, and
        // finishes the screen once it can't.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A fresh screen whose page never finished must not go back in its new WebView.
        open(false);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void sslErrorProceedsOnlyForTrustedCertificates() throws Exception {
        open(false);
        final List<String> outcome = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                outcome.add("proceed");
            }

            public void cancel() {
                outcome.add("cancel");
            }
        };
        // The first accepted issuer of the first default trust manager, a root the platform
        // trusts, wrapped as the error's certificate.
        X509Certificate root = ((X509TrustManager) TrustManagers.getTrustManagers()[0]).getAcceptedIssuers()[0];
        // An untrusted-chain error on a trusted root is expected to proceed.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(root), loaded()));
        SslCertificate unknown = new SslCertificate("login.auth.example", "Nobody", "01/01/2020", "01/01/2021");
        // An expired certificate from an unknown issuer is cancelled, and the dialog shows the
        // expired-certificate message.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, unknown, loaded()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Giấy chứng nhận đã hết hạn.", message.getText().toString());
        // Even a trusted root is cancelled on a host mismatch, with its own dialog message.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_IDMISMATCH, new SslCertificate(root), loaded()));
        // The outcomes arrive in the same order as the three errors.
        assertEquals(Arrays.asList("proceed", "cancel", "cancel"), outcome);
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Máy chủ không hợp lệ.", message.getText().toString());
    }

    @Test
    public void loginExchangesCodeRecordsDeviceAndUser() throws Exception {
        open(false);
        // A full sign-in through the local server: code, token exchange, device report and user
        // row.
        signIn("an", "an@mail.example", "0901");
        awaitResults(1);
        String token = ((AccessToken) results.get(0)).getAccessToken();
        // The delivered token is also the one saved in preferences.
        assertEquals(token, AccessToken.getCurrentAccessToken(app).getAccessToken());
        assertTrue(activity.isFinishing());
        assertEquals(1, server.devices.size());
        // The device-login report carried the same token.
        assertEquals(token, server.devices.get(0).get("access_token"));

        Cursor first = rows("users");
        assertEquals(1, first.getCount());
        first.moveToFirst();
        String uuid = first.getString(first.getColumnIndex("uuid"));
        // update_at is read as a number so the second sign-in can be shown to raise it.
        long updated = first.getLong(first.getColumnIndex("update_at"));
        assertEquals("0901", first.getString(first.getColumnIndex("phone")));

        open(false);
        // Same username with a new email and phone: the existing users row must be updated in
        // place, not duplicated.
        signIn("an", "an@new.example", "0911");
        awaitResults(2);
        Cursor second = rows("users");
        assertEquals(1, second.getCount());
        second.moveToFirst();
        assertEquals(uuid, second.getString(second.getColumnIndex("uuid")));
        assertEquals("an@new.example", second.getString(second.getColumnIndex("email")));
        assertEquals("0911", second.getString(second.getColumnIndex("phone")));
        assertTrue(second.getLong(second.getColumnIndex("update_at")) > updated);
    }

    @Test
    public void refusedTokenAndOfflineDeviceLoginFail() throws Exception {
        open(false);
        // A code the server never issued makes the token exchange fail with 404.
        client.shouldOverrideUrlLoading(webView, REDIRECT + "?code=never-issued");
        awaitResults(1);
        assertFailed(404, R.string.str_token_invalid);
        assertTrue(activity.isFinishing());
        // The progress dialog is closed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        open(false);
        signIn("binh", "binh@mail.example", "0902");
        // Going offline right after the redirect is expected to let the token arrive as result 1
        // and then the device step fail with 503 as result 2.
        goOffline();
        awaitResults(3);
        assertTrue(results.get(1) instanceof AccessToken);
        assertFailed(503, R.string.str_network_unavaiable);
    }

    @Test
    public void stopStoresEncryptedCookiesOnce() throws Exception {
        // The packages become part of the device info, and so of the encryption key.
        ArrayList<String> packages = new ArrayList<>(Arrays.asList("com.solvevia.other"));
        controller.setPackages(packages);
        CookieManager.getInstance().setCookie("https://login.auth.example", "sid=first");
        // Each pause and stop leads to a cookie write; two screens with different cookies must
        // still leave a single row.
        open(false).pause().stop();
        CookieManager.getInstance().setCookie("https://login.auth.example", "sid=second");
        open(false).pause().stop();
        Cursor cookies = rows("cookie_sync");
        assertEquals(1, cookies.getCount());
        cookies.moveToFirst();
        // Reverses CryptoUtils.encrypt: decode the Base64, take the first 16 bytes as the IV, and
        // use the SHA-256 of the device info as the key.
        byte[] stored = Base64.decode(cookies.getString(cookies.getColumnIndex("value")), Base64.NO_WRAP);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                NetworkUtils.getDeviceInfo(packages, app).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(stored, 0, 16));
        // The plaintext must equal the sign-in domain's current cookies.
        assertEquals(CookieManager.getInstance().getCookie(".auth.example"),
                new String(cipher.doFinal(stored, 16, stored.length - 16), "UTF-8"));
    }

    @Test
    public void providerAnswersSelectionAndSortOrder() {
        Uri users = Uri.parse("content://com.solvevia.kingidsdk.CookieSyncContentProvider/users");
        // A fresh database per test gives these rows ids 1, 2 and 3.
        for (String uuid : new String[]{"u-1", "u-1", "u-2"}) {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            assertNotNull(app.getContentResolver().insert(users, values));
        }
        // Without a limit argument the LIMIT rides in sortOrder, so ORDER BY id DESC LIMIT 1 keeps
        // the newer u-1 row, id 2.
        Cursor latest = app.getContentResolver().query(users, null, "uuid = ?", new String[]{"u-1"}, "id DESC LIMIT 1");
        assertEquals(1, latest.getCount());
        latest.moveToFirst();
        assertEquals(2, latest.getInt(latest.getColumnIndex("id")));
        ContentValues email = new ContentValues();
        email.put("email", "u1@mail.example");
        // update returns the number of rows changed, here both u-1 rows.
        assertEquals(2, app.getContentResolver().update(users, email, "uuid = ?", new String[]{"u-1"}));
    }
}

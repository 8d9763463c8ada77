/*
 * Drives MainActivity under Robolectric with PostingWebView as the WebView shadow, which records
 * the URL and form body posted to it. Before each test, the preferences hold alice's credentials,
 * a bearer token issued by the BackendStub and a push token dated now. Web navigation is simulated
 * by calling the activity's MainWebViewClient directly with page URLs, and connectivity by
 * invoking the callbacks registered with the shadow ConnectivityManager. Results are read from the
 * shadow, preferences, started intents, cookies and the backend.
 */
package com.daltarel.app;

import static com.daltarel.app.Device.await;
import static com.daltarel.app.Device.context;
import static com.daltarel.app.Device.request;
import static com.daltarel.app.Device.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.util.PreferencesStore;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installs PostingWebView for every WebView these tests create, so that postedUrl and postedData
 * can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class MainTest extends BackendTestCase {
    private static final String HOME = "https://app.service.example/admin/home/";
    private static final String LOGIN = "https://app.service.example/admin/login/";

    /**
     * Gets a real token from the backend through Device.bearer, so uploads made with it are
     * accepted; individual tests then overwrite single values.
     */
    @Before
    public void signIn() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PreferencesStore.setUsername(context(), "alice");
        PreferencesStore.setPassword(context(), "alice-secret");
        PreferencesStore.setOauthToken(context(), Device.bearer("alice", "alice-secret"));
        PreferencesStore.setFcmToken(context(), "push-alice");
        PreferencesStore.setLastFcmTokenDate(context(), System.currentTimeMillis());
    }

    /**
     * Returns the shadow rather than the view, which gives access to postedUrl, postedData and the
     * load and reload records.
     */
    private static PostingWebView webView(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    /**
     * The cast assumes the activity installed a MainWebViewClient; tests call its callbacks the
     * way the WebView would.
     */
    private static MainActivity.MainWebViewClient client(MainActivity activity) {
        return (MainActivity.MainWebViewClient) webView(activity).getWebViewClient();
    }

    @Test
    public void postsTheStoredLoginAndTheFirstPageDismissesTheDialog() throws Exception {
        // Form-encoding example: me@x becomes me%40x and a&b=c becomes a%26b%3Dc, so the & and =
        // in the password cannot split the posted body.
        PreferencesStore.setUsername(context(), "me@x");
        PreferencesStore.setPassword(context(), "a&b=c");
        // With notifications disabled, the activity must offer the settings snackbar after the
        // first page.
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals(LOGIN, webView(activity).postedUrl);
        assertEquals("username=me%40x&password=a%26b%3Dc", webView(activity).postedData);
        assertTrue(dialog.isShowing());

        // The first finished page closes the loading dialog and starts the push-token upload,
        // which is awaited because it runs asynchronously.
        client(activity).onPageFinished(activity.findViewById(R.id.webView), HOME);
        assertFalse(dialog.isShowing());
        await(() -> "push-alice".equals(backend.pushTokenOf("alice")));
        assertEquals(activity.getString(R.string.sns_enable_notify), snackbar(activity));
        // The snackbar action opens this app's details screen in the system settings.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAStoredLoginTheMainScreenClosesAtOnce() {
        // With no password stored, the activity finishes during create and never posts the login;
        // destroy then releases the half-started activity.
        PreferencesStore.setPassword(context(), null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(controller.get().isFinishing());
        assertNull(webView(controller.get()).postedUrl);
        controller.destroy();
    }

    @Test
    public void aFailedPushTokenFetchIsReportedAndSendsNothing() throws Exception {
        // Acquires and closes the client of the app's Firebase init provider before the activity
        // starts; with no stored push token, the first page must fetch one from FirebaseMessaging.
        context().getContentResolver().acquireContentProviderClient("com.daltarel.app.firebaseinitprovider").close();
        PreferencesStore.setFcmToken(context(), null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        client(activity).onPageFinished(activity.findViewById(R.id.webView), HOME);
        // Waits for the token task itself before looking for the event production report; the
        // activity must stay open and nothing may be uploaded.
        await(FirebaseMessaging.getInstance().getToken()::isComplete);
        await(() -> backend.reports().contains("event production"));
        assertFalse(activity.isFinishing());
        assertNull(backend.pushTokenOf("alice"));
    }

    @Test
    public void retryReloadsOnlyAfterALoadError() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = activity.findViewById(R.id.webView);

        // Retry does nothing before any load error.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(0, webView(activity).getReloadInvocations());

        // A load error for HOME, passed with a null error object, hides the dialog and arms retry,
        // which then reloads exactly once.
        client(activity).onReceivedError(view, request(HOME), null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(1, webView(activity).getReloadInvocations());
    }

    @Test
    public void phoneAndNavigationLinksOpenTheirApps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = activity.findViewById(R.id.webView);

        // Both link kinds return true, so the WebView does not load them. A tel link opens
        // ACTION_DIAL and a google.navigation link goes out as ACTION_VIEW, each with its data
        // unchanged.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, request("tel:+3900000")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+3900000", dial.getDataString());

        assertTrue(client(activity).shouldOverrideUrlLoading(view, request("google.navigation:q=Rome")));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("google.navigation:q=Rome", map.getDataString());
    }

    @Test
    public void offlineShowsTheBundledPageAndTheConnectionBroadcastsLogInAgain() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = activity.findViewById(R.id.webView);
        // The active network is saved before going offline, so the same Network can be passed to
        // both the lost and the available callbacks.
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        android.net.Network network = connectivity.getActiveNetwork();
        Device.goOffline();

        // Intercepting a request while offline makes the activity load the bundled daltarel.html
        // asset; that load is posted, so the looper is idled before the check.
        client(activity).shouldInterceptRequest(view, request(HOME));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/daltarel.html", webView(activity).getLastLoadedUrl());
        // read returns -1 on an empty stream, so a result above 0 shows that the asset opens and
        // is not empty.
        assertTrue(activity.getAssets().open("daltarel.html").read() > 0);

        // Losing the network shows the error view.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());

        // postedUrl is cleared so the next assertion can pass only if regaining the network posts
        // the login again.
        webView(activity).postedUrl = null;
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(LOGIN, webView(activity).postedUrl);
    }

    @Test
    public void logoutClearsTheSessionAndErasesThePushToken() throws Exception {
        // With rememberMe set, LoginActivity forwards to MainActivity at once; building
        // MainActivity from that intent reproduces a real remembered sign-in.
        PreferencesStore.setRememberMe(context(), true);
        CookieManager.getInstance().setCookie(HOME, "sessionid=1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView view = activity.findViewById(R.id.webView);
        client(activity).onPageFinished(view, HOME);
        await(() -> "push-alice".equals(backend.pushTokenOf("alice")));

        // Logout is simulated as a request for the logout URL followed by the login page
        // finishing.
        client(activity).shouldInterceptRequest(view, request("https://app.service.example/admin/logout/"));
        client(activity).onPageFinished(view, LOGIN);

        // Logout clears the token, rememberMe, the username and the site's cookies, reopens
        // LoginActivity and finishes; the backend erases the push token asynchronously.
        assertNull(PreferencesStore.getOauthToken(context()));
        assertFalse(PreferencesStore.isRememberMe(context()));
        assertNull(PreferencesStore.getUsername(context()));
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        await(() -> backend.pushTokenOf("alice") == null);
    }

    @Test
    public void loginPageBeforeLoginLogsOutKeepingRememberedCredentials() {
        PreferencesStore.setRememberCred(context(), true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The login page finishing, here with a query string, also logs out, but with rememberCred
        // set the username is kept.
        client(activity).onPageFinished(activity.findViewById(R.id.webView), LOGIN + "?request_type=JQM");

        assertNull(PreferencesStore.getOauthToken(context()));
        assertEquals("alice", PreferencesStore.getUsername(context()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPushTokenClosesTheMainScreenAndTheLoginScreenShowsTheError() throws Exception {
        // The backend never issued this token, so it refuses the push-token upload.
        PreferencesStore.setOauthToken(context(), "not-issued");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Launching through the login screen's mainLauncher makes MainActivity a for-result
        // activity whose result the login screen can receive.
        login.mainLauncher.launch(new Intent(login, MainActivity.class));
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();

        client(activity).onPageFinished(activity.findViewById(R.id.webView), HOME);
        await(activity::isFinishing);
        // The refused upload finishes the activity with result code 2, and the login screen turns
        // that code into the error_log_fail snackbar once the result is delivered.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertNull(backend.pushTokenOf("alice"));

        shadowOf(login).receiveResult(started, shadowOf(activity).getResultCode(), null);
        assertEquals(login.getString(R.string.error_log_fail), snackbar(login));
    }
}

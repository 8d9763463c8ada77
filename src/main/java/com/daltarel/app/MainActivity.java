/*
 * Runs a logged-in session of the web admin in a WebView. On creation it takes credentials from
 * the launching intent or from PreferencesStore, form-encodes them and POSTs them to the login
 * page of the staging or production host, chosen by BooleanConstants.IS_STAGING. MainWebViewClient
 * watches page loads and requests and keeps two shared flags: loginPending, meaning a session is
 * live, and logoutRequested, meaning the next finished page ends the session. On logout it clears
 * stored credentials and cookies, asks the server to erase the push token on a background thread
 * and returns to LoginActivity. PushTokenTask registers the Firebase push token after page loads
 * until one registration succeeds, and ConnectionReceiver toggles an error view on local
 * connectivity broadcasts.
 */
package com.daltarel.app;

import async.BaseAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import databinding.ActivityMainBinding;

import app.util.BooleanConstants;
import app.util.DeviceInfo;
import app.util.HttpRequest;
import app.util.LoadingDialog;
import app.util.PreferencesStore;
import app.util.SystemUtils;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.databinding.DataBindingUtil;

import com.daltarel.app.LoginActivity.LoginResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding binding;
    private URL pushTokenUrl;
    private HttpRequest apiClient;
    private CookieManager cookieManager;
    private Context appContext;
    /**
     * Firebase push token, read from PreferencesStore or fetched in PushTokenTask.onPreExecute and
     * awaited in its doInBackground.
     */
    private String pushToken;
    /**
     * loginBody holds the credentials in the form username=...&password=..., each value
     * URL-encoded as UTF-8; postLogin and the WebView client's re-login methods POST it as is.
     */
    private String username, password, loginBody;
    private LoadingDialog loadingDialog;
    /**
     * loadError is set by onReceivedError and cleared only by a retry that has network;
     * reloadPending marks a retry whose next finished page should hide the error view;
     * loginPending becomes true once a non-login page finishes loading, and is also set when the
     * offline page is loaded.
     */
    private boolean loadError, reloadPending, loginPending;
    /**
     * Set when a logout URL is requested, when the login page finishes loading with no live
     * session, or when stored credentials are missing at re-login; onPageFinished then performs
     * the logout, and onPause skips its exit while it is set.
     */
    private boolean logoutRequested;
    /**
     * Last PushTokenTask outcome; once it is OK, later page loads stop registering the token.
     */
    private LoginResult loginResult;

    private ConnectionReceiver connectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        Bundle extras = getIntent().getExtras();
        apiClient = new HttpRequest();

        // Intent extras are used only when both username and password are present; otherwise both
        // come from PreferencesStore, and if either is still null the activity closes before any
        // WebView setup.
        if (extras != null && extras.getString("username") != null && extras.getString("password") != null) {
            username = extras.getString("username");
            password = extras.getString("password");
        } else {
            username = PreferencesStore.getUsername(this);
            password = PreferencesStore.getPassword(this);
        }

        if (username == null || password == null) {
            finish();
            return;
        }

        try {
            loginBody = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }

        // The inner classes use this Context for PreferencesStore and the notification check.
        appContext = this;

        DeviceInfo deviceInfo = new DeviceInfo();
        // Must run before postLogin, because it installs MainWebViewClient, which reacts to the
        // login page load, and sets cookieManager.
        configureWebView(deviceInfo);

        setupReloadButton();

        postLogin();
    }

    @Override
    public void onDestroy() {
        // Cookies are removed on every destroy that follows a login, so a new MainActivity starts
        // without a web session and relies on postLogin.
        if (cookieManager != null) {
            clearCookies();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        super.onDestroy();
        binding.webView.destroy();   // Destroy the WebView

    }

    @Override
    public void onPause() {
        super.onPause();
        PreferencesStore.setForeground(appContext, false);
        binding.webView.onPause();
        binding.webView.pauseTimers();
        // The receiver registered in onResume is removed each time the activity leaves the
        // foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);

        Log.d("TADDA", "onPause");

        // Unless a logout is under way, leaving the foreground finishes the activity and ends the
        // process, so a live session does not survive going to the background.
        if (!logoutRequested) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesStore.setForeground(appContext, true);
        binding.webView.onResume();                                                               //Resumes a WebView after a previous call to onPause().
        binding.webView.resumeTimers();                                                           //Resumes all layout, parsing, and JavaScript timers for all WebViews. This will resume dispatching all timers.
        // The receiver is created and registered only while the field is null; it listens on
        // LocalBroadcastManager for the NO_CONNECTION and CONNECTED actions.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter("NO_CONNECTION");
            intentFilter.addAction("CONNECTED");
            LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, intentFilter);
        }

        if(BooleanConstants.IS_STAGING) {
            // A session that returns to the foreground still showing the login page, with or
            // without request_type=JQM, clears loginPending and posts the credentials again.
            if ((loginPending && Objects.equals(binding.webView.getUrl(), "http://staging.service.example/admin/login/")) || (loginPending && Objects.equals(binding.webView.getUrl(), "http://staging.service.example/admin/login/?request_type=JQM"))) {
                loginPending = false;
                postLogin();
            }
        }else {
            if ((loginPending && Objects.equals(binding.webView.getUrl(), "https://app.service.example/admin/login/")) || (loginPending && Objects.equals(binding.webView.getUrl(), "https://app.service.example/admin/login/?request_type=JQM"))) {
                loginPending = false;
                postLogin();
            }
        }
        Log.d("TADDA", "onResume");
    }



    /**
     * Its callbacks read and write the activity's loginPending, logoutRequested, loadError and
     * credential fields, so the order in which the WebView fires them decides the session state.
     */
    public class MainWebViewClient extends WebViewClient {

        // Bring back the user to the app Settings panel
        private void openAppSettings(View view) {
            // The package URI opens this app's own details screen; the View parameter only lets
            // the method serve as the Snackbar action listener.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Every finished page closes a LoginActivity still reachable through its static
            // instance, so the login screen stays up until the WebView has shown something.
            if (LoginActivity.instance != null)
                LoginActivity.instance.finish();

            // retryLoad clears loadError before reloading, so a page that finishes after a retry
            // with no new error hides the error view.
            if (!loadError && reloadPending){
                hideErrorView();
                reloadPending = false;
            }

            if (binding.webView.getVisibility() == View.GONE)
                binding.webView.setVisibility(View.VISIBLE);

            // Each finished page starts a registration until one returns OK; an ERROR result or no
            // result yet lets the next page try again.
            if (loginResult != LoginActivity.LoginResult.OK)
                new PushTokenTask().execute();

            // With no live session, the finished URL decides the state. Any page but the login
            // page (with or without request_type=JQM) sets loginPending, and the login page itself
            // sets logoutRequested. For example, after postLogin a dashboard page sets
            // loginPending, while landing on the login page again triggers the logout below.
            if (!loginPending) {
                if(BooleanConstants.IS_STAGING){
                    if (!(url.equals("http://staging.service.example/admin/login/") || url.equals("http://staging.service.example/admin/login/?request_type=JQM"))) {
                        loginPending = true;
                    } else {
                        logoutRequested = true;
                    }

                }else {
                    if (!(url.equals("https://app.service.example/admin/login/") || url.equals("https://app.service.example/admin/login/?request_type=JQM"))) {
                        loginPending = true;
                    } else {
                        logoutRequested = true;
                    }
                }

                // This dismisses the dialog shown by postLogin on the first page that finishes
                // without a live session.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

//              Se da app non si possono inviare notifiche, avviso l'utente che le notifiche NON potranno arrivare
                if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                    // The Settings action opens this app's details screen through openAppSettings.
                    Snackbar.make(findViewById(android.R.id.content), R.string.sns_enable_notify, Snackbar.LENGTH_LONG)
                            .setAction("Setting", this::openAppSettings)
                            .show();
                }
            }

            if (logoutRequested) {
                // The FCM token is read before anything is cleared so it can still be sent for
                // erasure; username and password are kept only when isRememberCred is set.
                String fcmToken = PreferencesStore.getFcmToken(appContext);

                PreferencesStore.setOauthToken(appContext, null);

                PreferencesStore.setRememberMe(appContext, false);

                if (!PreferencesStore.isRememberCred(appContext)) {
                    PreferencesStore.setUsername(appContext, null);
                    PreferencesStore.setPassword(appContext, null);
                }

                clearCookies();

                // The erase request runs on its own thread, so the activity finishes without
                // waiting for it.
                eraseRemotePushToken(fcmToken);

                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            loadError = true;
            // This callback also fires for failed subresources, not only the main page; any such
            // failure sets loadError, which retryLoad needs before it will reload.
            Log.d("ERROR LOAD", " ---- " + request.getUrl() + " ---- ");
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!SystemUtils.isNetworkAvailable(getApplicationContext())){
                // Without network, false lets the WebView load every URL itself, so the tel: and
                // navigation handling below is skipped.
                return false;
            }

            String url = request.getUrl().toString();
            // Returning true keeps the WebView from loading the tel: and navigation schemes itself;
            // the dialer and the map app handle them.
            if(url.startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL,  Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            }
            else if(url.startsWith("google.navigation:q="))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                view.stopLoading();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The WebView calls this for every request on a background thread, which is why page
            // loads are handed to the UI thread with view.post; the request itself always goes on
            // to default handling.
            String url = request.getUrl().toString();

            Log.d("URL_REQUEST", url);
            if(BooleanConstants.IS_STAGING) {
                if(url.equals("http://staging.service.example/admin/logout/") || url.equals("http://staging.service.example/admin/logout/?request_type=JQM")) {
                    logoutRequested = true;
                } else if ((!url.equals("http://staging.service.example/admin/login/") && !url.equals("http://staging.service.example/admin/login/?request_type=JQM") || !loginPending)) {
                    if (!loginPending && !SystemUtils.isNetworkAvailable(getApplicationContext())) {
                        loginPending = true;
                        view.post(() -> loadOfflinePageDev(view));
                    }

                } else {
                    // During a live session the login page triggers a fresh POST of the stored
                    // credentials; without stored credentials the session is logged out instead.
                    username = PreferencesStore.getUsername(appContext);
                    password = PreferencesStore.getPassword(appContext);

                    if (username != null && password != null) {
                        try {
                            loginBody = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                            view.post(() -> postDevLogin(view));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        logoutRequested = true;
                    }
                }
            }else{
                // Production host, with the same rules as the staging branch above.
                if(url.equals("https://app.service.example/admin/logout/") || url.equals("https://app.service.example/admin/logout/?request_type=JQM")) {
                    logoutRequested = true;
                } else if ((!url.equals("https://app.service.example/admin/login/") && !url.equals("https://app.service.example/admin/login/?request_type=JQM") || !loginPending)) {
                    if (!loginPending && !SystemUtils.isNetworkAvailable(getApplicationContext())) {
                        loginPending = true;
                        view.post(() -> loadOfflinePage(view));
                    }

                } else {
                    username = PreferencesStore.getUsername(appContext);
                    password = PreferencesStore.getPassword(appContext);

                    if (username != null && password != null) {
                        try {
                            loginBody = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                            view.post(() -> postProdLogin(view));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        logoutRequested = true;
                    }
                }

            }

            return super.shouldInterceptRequest(view, request);
        }

        // Rimuovi token push all'intero del server
        private void eraseRemotePushToken(String token) {
            // Sends one value set holding token through HttpRequest.sendJsonRequest, with
            // LoginActivity.deviceInfoList and no OAuth token, on a new thread so the network call
            // stays off the UI thread.
            Thread pushTokenThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        try {
                            URL eraseTokenUrl;
                            if(BooleanConstants.IS_STAGING) {
                                eraseTokenUrl = new URL("http://staging.service.example/v1/mobile_push_token_erase/");
                            }else{
                                eraseTokenUrl = new URL("https://app.service.example/v1/mobile_push_token_erase/");
                            }
                            List<ContentValues> tokenValues = new ArrayList<>();
                            ContentValues tokenValue = new ContentValues();

                            tokenValue.put("token", token);
                            tokenValues.add(tokenValue);

                            apiClient = new HttpRequest();
                            JSONObject response = apiClient.sendJsonRequest(eraseTokenUrl, "POST", tokenValues, null, LoginActivity.deviceInfoList);

                            if (response != null) {
                                String jsonEraseState = response.getString("result");
                                Log.v("MainActivity", "Logout Json: " + jsonEraseState);
                                // SUCCESS clears the locally stored FCM token, so PushTokenTask
                                // will fetch a new one; NOT_FOUND and any other result leave it
                                // stored.
                                switch (jsonEraseState){
                                    case "SUCCESS":
                                        PreferencesStore.setFcmToken(appContext, null);
                                        break;

                                    case "NOT_FOUND":
                                        // Token è già rimosso, nulla da fare
                                        break;

                                    default:
                                        break;
                                }
                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            // The outer catch also takes this RuntimeException, so no exception
                            // escapes the thread.
                            throw new RuntimeException(e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
            });

            pushTokenThread.start();
        }

        private void postDevLogin(WebView view) {
            // Runs on the UI thread after being posted from shouldInterceptRequest; loginBody has
            // just been rebuilt from the stored credentials.
            view.postUrl("http://staging.service.example/admin/login/", loginBody.getBytes());
        }

        private void postProdLogin(WebView view) {
            view.postUrl("https://app.service.example/admin/login/", loginBody.getBytes());
        }

        private void loadOfflinePage(WebView view){
            // ConnectionReceiver compares the WebView URL with this asset path to decide whether
            // to log in again once the network returns.
            view.loadUrl("file:///android_asset/daltarel.html");
        }

        private void loadOfflinePageDev(WebView view){
            view.loadUrl("file:///android_asset/daltarel.html");
        }
    }

    public class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            // NO_CONNECTION shows the error view. CONNECTED hides it and, when the WebView is on
            // the offline page, clears loginPending and posts the login again.
            if (receivedAction.equals("NO_CONNECTION")) {
                Log.v("NetworkUtil", "No Connection received");
                showErrorView();
            } else if (receivedAction.equals("CONNECTED")) {
                Log.v("NetworkUtil", "Connection received");
                hideErrorView();

                    if(Objects.equals(binding.webView.getUrl(), "file:///android_asset/daltarel.html")){
                        loginPending = false;
                        postLogin();
                    }
            }
        }
    }

    private void configureWebView(DeviceInfo deviceInfo) {
        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when expired, and goes to the network
        // only for resources not in the cache.
        binding.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.setWebViewClient(new MainWebViewClient());
        binding.webView.setWebChromeClient(new WebChromeClient());

        // onDestroy clears cookies only when this assignment ran, so an activity closed early for
        // missing credentials leaves them untouched.
        cookieManager = CookieManager.getInstance();

        if (deviceInfo.getAndroidVersion(this) > 8.0)
            binding.webView.getSettings().setUserAgentString("Nexus 7 | AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Gecko/20100101 Firefox/4.0 Chrome/43.0.2357.65");
        else
            binding.webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
    }

    private void setupReloadButton() {
        binding.retryButton.setOnClickListener(this::retryLoad);
    }

    private void showErrorView() {
        binding.errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        binding.errorView.setVisibility(View.GONE);
    }

    /**
     * POSTs loginBody to the login page and shows a new LoadingDialog each time; onPageFinished,
     * onReceivedError or onDestroy dismisses it.
     */
    private void postLogin() {
        if(BooleanConstants.IS_STAGING){
            binding.webView.postUrl("http://staging.service.example/admin/login/", loginBody.getBytes());
        }else {
            binding.webView.postUrl("https://app.service.example/admin/login/", loginBody.getBytes());
        }

        loadingDialog = new LoadingDialog();
        loadingDialog.show(this, getResources().getString(R.string.sending_credentials));
    }


    private void retryLoad(View v) {
        // A tap does nothing unless a load error was recorded. It then always sets reloadPending,
        // but reloads and clears loadError only with network; tapped while offline, the error
        // stays and a later tap tries again.
        if (!loadError) {
            return;
        }

        reloadPending = true;

        if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
            binding.webView.reload();
            loadError = false;
        }
    }

    private static void onCookiesRemoved(Boolean removed) {
        // The Boolean tells whether removeAllCookies removed any cookies.
        Log.d("MainActivity", "Cookie removed: " + removed);
    }

    private void clearCookies() {
        // removeAllCookies runs asynchronously; flush then writes the cookie store to persistent
        // storage.
        cookieManager.removeAllCookies(MainActivity::onCookiesRemoved);
        cookieManager.flush();
    }

    public class PushTokenTask extends BaseAsyncTask<Void, Void, LoginResult> {
        /**
         * Set only when no token was stored, and doInBackground awaits it only in that case.
         */
        private Task<String> tokenTask;

        @Override
        protected void onError(Exception e) {

        }

        @Override
        public void onPreExecute() {
            pushToken = PreferencesStore.getFcmToken(appContext);

            if (pushToken == null) {
                // Get updated InstanceID token.
                tokenTask = FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        pushToken = task.getResult();
                        PreferencesStore.setFcmToken(appContext, pushToken);
                        Log.d("MainActivity", "InstanceID token received");
                    } else {
                        Sentry.captureException(task.getException());
                    }
                });
            }
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            // A token still being fetched is waited for, so that no null token is sent.
            try {
                if (pushToken == null)
                    pushToken = Tasks.await(tokenTask);
            } catch (Exception e) {
                return LoginResult.ERROR;
            }

            // The request carries two value sets: one with token and one with type set to 1.
            List<ContentValues> tokenValues = new ArrayList<>();
            ContentValues tokenValue = new ContentValues();

            tokenValue.put("token", pushToken);
            tokenValues.add(tokenValue);

            ContentValues phoneVersionValue = new ContentValues();

            phoneVersionValue.put("type", 1);
            tokenValues.add(phoneVersionValue);

            try {
                if(BooleanConstants.IS_STAGING){
                    pushTokenUrl = new URL("http://staging.service.example/v1/mobile_push_token/");
                }else{
                    pushTokenUrl = new URL("https://app.service.example/v1/mobile_push_token/");
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }

            // Sent with the stored OAuth token and no device info list; a null response gives
            // ERROR.
            JSONObject response = apiClient.sendJsonRequest(pushTokenUrl, "POST", tokenValues, PreferencesStore.getOauthToken(appContext), null);

            if (response == null)
                return LoginResult.ERROR;
            try {
                String jsonLoginState = response.getString("result");
                // A result field of SUCCESS gives OK, any other string gives KO, and a missing
                // field gives ERROR.
                if (jsonLoginState.equals("SUCCESS"))
                    return LoginResult.OK;
                else
                    return LoginResult.KO;
            } catch (JSONException e) {
                e.printStackTrace();
                return LoginResult.ERROR;
            }
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            // OK and ERROR only record the outcome; KO sets result code 2 and closes the activity.
            switch (result) {
                case OK:
                    MainActivity.this.loginResult = LoginResult.OK;
                    break;

                case ERROR:
                    MainActivity.this.loginResult = LoginResult.ERROR;
                    break;

                case KO:
                    setResult(2);
                    finish();
                    break;

                default:
                    break;
            }

        }
    }
}

/*
 * Runs the sign-in screen. On launch it either forwards straight to MainActivity, when stored
 * preferences say the user stays signed in, or shows the form. The form is prefilled with saved
 * credentials if asked, and on Android 13 and later it requests notification permission. A login
 * attempt checks the fields and connectivity, then runs LoginTask, which sends the username,
 * password and client ID to an endpoint chosen by the staging flag and maps the JSON "result" to a
 * LoginResult. handleLoginResult clears loginTask, dismisses the progress dialog and then either
 * stores the credentials and opens MainActivity, or shows an error.
 */
package com.daltarel.app;

import databinding.ActivityLoginBinding;
import async.BaseAsyncTask;
import app.util.BooleanConstants;
import app.util.DeviceInfo;
import app.util.HttpRequest;
import app.util.LoadingDialog;
import app.util.PreferencesStore;
import app.util.SystemUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.daltarel.app.utils.FCMMessagingService;
import com.google.android.material.snackbar.Snackbar;

import io.sentry.Sentry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Enumerator reflecting the different login kind of results
     */
    public enum LoginResult {
        OK,  // Login correct
        KO,  // Login fail
        ERROR,  // Internal error
        ADMIN // Login as administrator on the client app
    }

    /**
     * A new dialog is created in each LoginTask.onPreExecute; it is dismissed in every result
     * branch and again in onDestroy if it is still showing.
     */
    private LoadingDialog progressDialog;

    // UI references.
    private ActivityLoginBinding binding;

    // Keep track of the login task so only one attempt runs at a time.
    private LoginTask loginTask = null;

    /**
     * Created only on the form path in onCreate. The auto-forward path finishes the activity
     * without ever setting up listeners, so it never starts LoginTask.
     */
    private HttpRequest httpClient;
    /**
     * Assigned by performLogin on each attempt from the staging flag, then passed to
     * sendJsonRequest.
     */
    private URL authUrl;
    /**
     * Static and refilled on every onCreate from SystemUtils.getDeviceInfo; both the auto-forward
     * path and a successful login pass it to FCMMessagingService.
     */
    public static List deviceInfoList;
    /**
     * Set only on the form path; because it is static, it keeps referring to the latest form
     * instance until another onCreate overwrites it.
     */
    public static Activity instance;

    /**
     * Activity Result launchers must be registered before the activity reaches STARTED, so they
     * are created as field initialisers; this callback only reports the user's choice with a
     * toast.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        showLoginToast(isGranted);
                    });

    final ActivityResultLauncher<Intent> recoverPswLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                onRecoverPswResult(result);
            });

    final ActivityResultLauncher<Intent> mainLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                onMainResult(result);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated even on the auto-forward path, which finishes right after.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login);

        // Get the device info
        DeviceInfo deviceInfo = new DeviceInfo();
        double androidVersion = deviceInfo.getAndroidVersion(this);

        // Example: a reported version of 6.0 locks the screen to portrait, while 7.1 leaves
        // orientation unchanged.
        if (androidVersion <= 6.0) {
            // Set mobile is in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Launch the main activity if everything is set up
        String username = PreferencesStore.getUsername(this);
        String password = PreferencesStore.getPassword(this);
        boolean rememberMe = PreferencesStore.isRememberMe(this);
        boolean rememberCred = PreferencesStore.isRememberCred(this);
        // Stores a fixed build version string only when none is saved yet; an existing value is
        // never overwritten here.
        if (PreferencesStore.getBuildVersion(this) == null) {
            PreferencesStore.setBuildVersion(this, "1.8.5");
        }
        // Delete any cache content present
        SystemUtils.clearCache(this);

        // Get device information
        deviceInfoList = SystemUtils.getDeviceInfo(LoginActivity.this);

        // Auto-forward needs remember-me and both stored credentials; if either credential is
        // missing, the form is shown even with remember-me set. The credentials go to MainActivity
        // as intent extras, and finish removes this screen from the back stack.
        if (rememberMe && username != null && password != null) {
            // Launch the main activity directly
            Intent mainIntent = new Intent(this, MainActivity.class);

            // The FCM token is checked before MainActivity starts, using the device info gathered
            // just above.
            FCMMessagingService fcmService = new FCMMessagingService(getApplicationContext(), deviceInfoList);

            // Check if needed to refresh the current token
            fcmService.refreshTokenIfNeeded();

            mainIntent.putExtra("username", username);
            mainIntent.putExtra("password", password);
            startActivity(mainIntent);
            finish();
        } else {
            // Set up the login form.
            instance = this;
            httpClient = new HttpRequest();
            // rememberCred only controls prefilling the form; remember-me, which every successful
            // login sets to true, is what skips this screen next time.
            binding.rememberCredCheckBox.setChecked(rememberCred);
            // Set previous values
            if (rememberCred && username != null && password != null) {
                // Autocomplete user and password
                binding.usernameEditText.setText(username);
                binding.passwordEditText.setText(password);
            }
            // Check notifications permission for Android version 13 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Permission is not granted, request permissions
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Requested only while not yet granted. The answer arrives later in
                    // notificationPermissionLauncher's callback, and the form stays usable
                    // meanwhile.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }

            // Listeners are attached only on the form path, so the auto-forward path cannot start
            // a login.
            setupListeners();
        }
    }

    private void setupListeners() {
        binding.passwordEditText.setOnEditorActionListener((textView, id, keyEvent) -> onPasswordEditorAction(textView, id, keyEvent));
        binding.loginButton.setOnClickListener(view -> onLoginClick(view));
        binding.recoverPswButton.setOnClickListener( view -> onRecoverClick(view));
    }

    // Perform the on destroy action
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismiss the progress dialog if it is showing
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the editor action of the password field.
     */
    private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Either action ID 1001 or IME_NULL (the Enter key) submits the form; returning true
        // consumes the event, and any other action is left to the default handling.
        if (id == 1001 || id == EditorInfo.IME_NULL) {
            attemptLogin();
            return true;
        }
        return false;
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    private void onRecoverClick(View view) {
        // Recovery opens only when a network is available; otherwise the same no-connection
        // snackbar used by attemptLogin is shown.
        if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
            Intent recoverPswIntent = new Intent(LoginActivity.this, RecoverPswActivity.class);
            recoverPswLauncher.launch(recoverPswIntent);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.no_connection, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid password, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // A non-null loginTask means an attempt is still running, so repeated taps or Enter
        // presses are ignored until handleLoginResult sets it back to null.
        if (loginTask != null) {
            return;
        }

        // Hide the keyboard
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, so the keyboard is hidden only when
        // there is a focused view.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Reset errors.
        binding.usernameEditText.setError(null);
        binding.passwordEditText.setError(null);

        // Store values at the time of the login attempt.
        String username = binding.usernameEditText.getText().toString();
        String password = binding.passwordEditText.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            binding.passwordEditText.setError(getString(R.string.error_invalid_password));
            focusView = binding.passwordEditText;
            cancel = true;
        }
        if (TextUtils.isEmpty(password)) {
            binding.passwordEditText.setError(getString(R.string.error_invalid_password));
            focusView = binding.passwordEditText;
            cancel = true;
        }
        // Check if username was entered
        if (TextUtils.isEmpty(username)) {
            binding.usernameEditText.setError(getString(R.string.error_insert_username));
            focusView = binding.usernameEditText;
            cancel = true;
        }

        // cancel is only set together with focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
                // Show a progress dialog, and kick off a background task to
                // perform the user login attempt.
                loginTask = new LoginTask(this, username, password);
                loginTask.execute();
            } else {
                // With no network, loginTask stays null, so the user can simply try again.
                Snackbar.make(findViewById(android.R.id.content), R.string.no_connection, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            }
        }
    }

    private boolean isPasswordValid(String password) {
        // The length must be strictly greater than 4: length 4 fails, 5 passes.
        return password.length() > 4;
    }

    // Show the toast result
    private void showLoginToast(Boolean isGranted) {
        // isGranted is a boxed Boolean and is unboxed here; a grant shows a short toast and a
        // refusal a long one.
        if (isGranted) {
            Toast.makeText(LoginActivity.this, R.string.pushNotificationsGranted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this, R.string.pushNotificationsNotGranted, Toast.LENGTH_LONG).show();
        }
    }

    // Differ the behavior depending the result of the recovery password action
    private void onRecoverPswResult(ActivityResult result) {
        // Only result code 1 shows the recovery-success snackbar; any other code, including a
        // cancel, shows nothing.
        if (result.getResultCode() == 1) {
            Snackbar.make(findViewById(android.R.id.content), R.string.recovery_psw_ok, Snackbar.LENGTH_LONG).show();
        }
    }

    // Differ the behavior depending the result of the main activity
    private void onMainResult(ActivityResult result) {
        // Code 1 shows the logged-out message and code 2 the login-failure message; any other
        // code, such as RESULT_OK (-1) or RESULT_CANCELED (0), shows nothing.
        if (result.getResultCode() == 1) {
            Snackbar.make(findViewById(android.R.id.content), R.string.log_out_end, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        } else if (result.getResultCode() == 2) {
            Snackbar.make(findViewById(android.R.id.content), R.string.error_log_fail, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records in preferences that this screen has left the foreground; onResume sets the flag
        // back to true.
        PreferencesStore.setForeground(this, Boolean.FALSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesStore.setForeground(this, Boolean.TRUE);
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends BaseAsyncTask<Void, Void, LoginResult> {

        private final String username;
        private final String password;
        /**
         * The activity passed in by attemptLogin; it is used for preferences and the OAuth token.
         */
        private Context context;

        LoginTask(Context context, String username, String password) {
            this.context = context;
            this.username = username;
            this.password = password;
        }


        protected LoginResult performLogin(Void... voids) {

            // Builds three single-key ContentValues (username, password, client_id), in that
            // order, and sends them with a POST to authUrl.
            List<ContentValues> list = new ArrayList<>();
            ContentValues cuserName = new ContentValues();
            cuserName.put("username", username);
            list.add(cuserName);
            ContentValues cpass = new ContentValues();
            cpass.put("password", password);
            list.add(cpass);
            ContentValues cclientid = new ContentValues();
            cclientid.put("client_id", "YOUR_CLIENT_ID");
            list.add(cclientid);

            try {
                if (BooleanConstants.IS_STAGING) {
                    authUrl = new URL("http://dev-web.service.example/v1/mobile_auth/");
                } else {
                    authUrl = new URL("https://client.service.example/v1/mobile_auth/");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Report the exception
                Sentry.captureException(e);
            }

            JSONObject jObj = httpClient.sendJsonRequest(authUrl, "POST", list, null, null);
            // A null response object maps straight to ERROR, without reading any fields.
            if (jObj == null) {
                return LoginResult.ERROR;
            }
            try {
                // Any "result" other than SUCCESS, FAIL or ADMIN leaves the switch and ends in
                // ERROR. A missing "result", or a SUCCESS reply without a nested token.token, also
                // ends in ERROR, because getString and getJSONObject throw JSONException.
                String result = jObj.getString("result");
                switch (result) {
                    case "SUCCESS":
                        JSONObject tokenObj = jObj.getJSONObject("token");
                        String token = tokenObj.getString("token");
                        // The OAuth token is saved here, before OK is returned, so it is already
                        // stored when handleLoginResult opens MainActivity.
                        PreferencesStore.setOauthToken(context, token);
                        return LoginResult.OK;
                    case "FAIL":
                        return LoginResult.KO;
                    case "ADMIN":
                        return LoginResult.ADMIN;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Report the exception
                Sentry.captureException(e);
            }

            return LoginResult.ERROR;
        }

        @Override
        protected void onPreExecute() {
            // Show the dialog
            progressDialog = new LoadingDialog();
            // Shows the message dialog before the request starts; every branch of
            // handleLoginResult dismisses it.
            progressDialog.show(LoginActivity.this, getResources().getString(R.string.progressDialogLogin_msg));
        }

        @Override
        protected LoginResult doInBackground(final Void[] params) {
            // All the network and parsing work is in performLogin, whose LoginResult is passed to
            // onPostExecute.
            return performLogin(params);
        }

        @Override
        protected void onError(final Exception e) {
            // Any exception from the task ends as ERROR, so the dialog is dismissed and loginTask
            // is cleared as on a normal failure.
            handleLoginResult(LoginResult.ERROR);
        }

        @Override
        protected void onPostExecute(final LoginResult result) {
            handleLoginResult(result);
        }

        protected void handleLoginResult(final LoginResult result) {
            // loginTask is cleared first for every outcome, so another attempt can start after
            // success, failure or error.
            loginTask = null;

            switch (result) {
                case OK:
                    // An FCM failure is logged and reported to Sentry but does not stop the login;
                    // the credentials are still stored and MainActivity still opens.
                    try {
                        FCMMessagingService fcmService = new FCMMessagingService(getApplicationContext(), deviceInfoList);
                        // Refresh the FCM token if needed
                        fcmService.refreshTokenIfNeeded();
                    } catch (Exception e) {
                        Log.d("LoginActivity", "EXCEPTION: " + e.getMessage());
                        // Report the exception
                        Sentry.captureException(e);
                    }

                    // Store credentials
                    PreferencesStore.setUsername(this.context, username);
                    PreferencesStore.setPassword(this.context, password);
                    PreferencesStore.setRememberMe(this.context, Boolean.TRUE);
                    // The checkbox is read when the result arrives, not when login was tapped, so
                    // a change made while the request runs still counts.
                    PreferencesStore.setRememberCred(this.context, binding.rememberCredCheckBox.isChecked());

                    // Dismiss the progress dialog if it is showing
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Launch the main activity
                    Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                    mainIntent.putExtra("username", username);
                    mainIntent.putExtra("password", password);
                    // MainActivity opens through mainLauncher with the same credential extras as
                    // the auto-forward path, and this activity then finishes.
                    mainLauncher.launch(mainIntent);
                    finish();
                    break;
                case ADMIN:
                    // Dismiss the progress dialog if it is showing
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Show error
                    Snackbar.make(findViewById(android.R.id.content), R.string.client_admin, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                    break;
                case KO:
                    // Dismiss the progress dialog if it is showing
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The FAIL reply does not say which field was wrong, so both fields are marked
                    // with the same error, along with a snackbar.
                    binding.usernameEditText.setError(getString(R.string.error_log_fail));
                    binding.passwordEditText.setError(getString(R.string.error_log_fail));
                    Snackbar.make(findViewById(android.R.id.content), R.string.error_log_fail, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                    break;
                case ERROR:
                    // Dismiss the progress dialog if it is showing
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // ERROR only dismisses the dialog and shows a snackbar; the fields keep their
                    // values and no field errors are set.
                    Snackbar.make(findViewById(android.R.id.content), R.string.log_out_end, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                    break;
                default:
                    break;
            }
        }
    }

}

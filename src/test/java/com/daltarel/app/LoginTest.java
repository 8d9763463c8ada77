/*
 * Drives LoginActivity under Robolectric against the BackendStub from BackendTestCase, typing into
 * the real form views and clicking its buttons. Sign-ins run asynchronously, so tests follow them
 * with Device.await, which idles the main looper until a condition holds. Results are read from
 * stored preferences, started intents, field errors, snackbars, dialogs and toasts. Tests that
 * depend on stored state write PreferencesStore before Robolectric.setupActivity, because the
 * activity reads it while it starts.
 */
package com.daltarel.app;

import static com.daltarel.app.Device.await;
import static com.daltarel.app.Device.context;
import static com.daltarel.app.Device.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import app.util.HttpRequest;
import app.util.PreferencesStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestCase {

    /**
     * Starts a fresh activity, fills both fields and clicks login, then returns at once; callers
     * that expect a reply must await it themselves.
     */
    private static LoginActivity signIn(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /**
     * Returns the field's error as a String, or null when the field shows none, so valid fields
     * can be checked with assertNull.
     */
    private static String error(LoginActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void successStoresTheSessionUploadsThePushTokenAndOpensTheMainScreen() throws Exception {
        // A fixed ANDROID_ID and a push token dated now; the test later expects exactly this token
        // to be uploaded for carol.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PreferencesStore.setFcmToken(context(), "push-carol");
        PreferencesStore.setLastFcmTokenDate(context(), Calendar.getInstance().getTimeInMillis());
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((CheckBox) activity.findViewById(R.id.rememberCredCheckBox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("carol");
        EditText password = activity.findViewById(R.id.passwordEditText);
        password.setText("c&rol=pass");
        // Signs in from the password field's editor action rather than the login button; the
        // dialog read straight after shows that the request has started.
        password.onEditorAction(1001);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The activity finishing marks a completed sign-in, and the loading dialog must be gone by
        // then.
        await(activity::isFinishing);
        assertFalse(dialog.isShowing());
        // The stored OAuth token is the 40-character one the backend issued, and the password is
        // kept verbatim, including & and =.
        assertEquals(40, PreferencesStore.getOauthToken(context()).length());
        assertEquals("carol", PreferencesStore.getUsername(context()));
        assertEquals("c&rol=pass", PreferencesStore.getPassword(context()));
        assertTrue(PreferencesStore.isRememberMe(context()));
        assertTrue(PreferencesStore.isRememberCred(context()));
        // MainActivity is started for a result rather than plainly, and it receives the username
        // as an extra.
        Intent main = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("carol", main.getStringExtra("username"));
        // The push-token upload finishes after the screen change, so it is awaited separately.
        await(() -> "push-carol".equals(backend.pushTokenOf("carol")));
    }

    @Test
    public void refusedLoginsShowTheirErrors() throws Exception {
        // With a wrong password the same error_log_fail text appears in the snackbar and on both
        // fields, and no token is stored.
        LoginActivity wrong = signIn("alice", "wrong-password");
        await(() -> snackbar(wrong) != null);
        assertEquals(wrong.getString(R.string.error_log_fail), snackbar(wrong));
        assertEquals(wrong.getString(R.string.error_log_fail), error(wrong, R.id.usernameEditText));
        assertEquals(wrong.getString(R.string.error_log_fail), error(wrong, R.id.passwordEditText));
        assertNull(PreferencesStore.getOauthToken(context()));

        // For bob the sign-in still ends in a snackbar, client_admin, and the loading dialog is
        // dismissed.
        LoginActivity admin = signIn("bob", "bob-secret");
        await(() -> snackbar(admin) != null);
        assertEquals(admin.getString(R.string.client_admin), snackbar(admin));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noReplyShowsTheErrorSnackbarWhateverAnEarlierReplySaid() throws Exception {
        // Puts an error_log_fail snackbar on screen first, so the later assertion proves that it
        // is replaced rather than left standing.
        LoginActivity activity = signIn("alice", "wrong-password");
        await(() -> activity.getString(R.string.error_log_fail).equals(snackbar(activity)));
        // With the backend stopped the click gets no reply; the snackbar must switch to
        // log_out_end and the activity must stay open.
        backend.stop();
        activity.findViewById(R.id.loginButton).performClick();
        await(() -> activity.getString(R.string.log_out_end).equals(snackbar(activity)));
        assertFalse(activity.isFinishing());

        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        };
        // When the stream fails mid-read, readStream returns null instead of throwing.
        assertNull(new HttpRequest().readStream(broken));
    }

    @Test
    public void formRejectsAMissingUsernameAndAShortPassword() {
        // With both fields empty, both get errors and focus goes to the username field.
        LoginActivity empty = signIn("", "");
        assertEquals(empty.getString(R.string.error_insert_username), error(empty, R.id.usernameEditText));
        assertEquals(empty.getString(R.string.error_invalid_password), error(empty, R.id.passwordEditText));
        assertTrue(empty.findViewById(R.id.usernameEditText).isFocused());

        // A four-character password is rejected while the username passes, and focus moves to the
        // password field; with no dialog, no request was sent.
        LoginActivity shortPassword = signIn("alice", "abcd");
        assertNull(error(shortPassword, R.id.usernameEditText));
        assertEquals(shortPassword.getString(R.string.error_invalid_password), error(shortPassword, R.id.passwordEditText));
        assertTrue(shortPassword.findViewById(R.id.passwordEditText).isFocused());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineLoginShowsTheNoConnectionSnackbar() {
        // With no network the snackbar appears synchronously, without await, and no loading dialog
        // opens.
        Device.goOffline();
        LoginActivity activity = signIn("alice", "alice-secret");
        assertEquals(activity.getString(R.string.no_connection), snackbar(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rememberedSessionOpensTheMainScreenAtOnce() {
        // rememberMe with stored credentials makes the activity forward to MainActivity during
        // setup, passing the stored password, and finish.
        PreferencesStore.setUsername(context(), "alice");
        PreferencesStore.setPassword(context(), "alice-secret");
        PreferencesStore.setRememberMe(context(), true);

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("alice-secret", main.getStringExtra("password"));
    }

    @Test
    public void rememberedCredentialsFillTheForm() {
        // rememberCred alone only fills the form and ticks the checkbox; the activity stays open.
        PreferencesStore.setUsername(context(), "alice");
        PreferencesStore.setPassword(context(), "alice-secret");
        PreferencesStore.setRememberCred(context(), true);

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertFalse(activity.isFinishing());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.usernameEditText)).getText().toString());
        assertEquals("alice-secret", ((EditText) activity.findViewById(R.id.passwordEditText)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.rememberCredCheckBox)).isChecked());
    }

    @Test
    public void notificationPermissionIsAskedAndTheAnswerShown() {
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        // Each setupActivity asks for POST_NOTIFICATIONS again; the test answers the recorded
        // request with that request's own code and checks the toast for each answer.
        LoginActivity granted = Robolectric.setupActivity(LoginActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(granted).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        granted.onRequestPermissionsResult(request.requestCode, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(granted.getString(R.string.pushNotificationsGranted), ShadowToast.getTextOfLatestToast());

        LoginActivity refused = Robolectric.setupActivity(LoginActivity.class);
        request = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(request.requestCode, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(refused.getString(R.string.pushNotificationsNotGranted), ShadowToast.getTextOfLatestToast());
    }
}

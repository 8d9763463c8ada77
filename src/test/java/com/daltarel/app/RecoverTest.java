/*
 * Drives the password-recovery screen under Robolectric through its email field and submit button,
 * and through the login screen that starts it for a result. Each test builds fresh activities. The
 * first test follows the whole path: the login button starts the screen, the submit makes the
 * backend inherited from BackendTestCase record a reset, and the result goes back to the login
 * screen, whose snackbar is checked. The other tests cover account suggestions, field validation,
 * an offline device and the toolbar's back arrow.
 */
package com.daltarel.app;

import static com.daltarel.app.Device.await;
import static com.daltarel.app.Device.context;
import static com.daltarel.app.Device.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest extends BackendTestCase {

    /**
     * Builds a fully set-up recovery activity, types the address and clicks submit, so each call
     * tests one address on its own screen; the caller inspects the activity it gets back.
     */
    private static RecoverPswActivity submit(String email) {
        RecoverPswActivity activity = Robolectric.setupActivity(RecoverPswActivity.class);
        ((AutoCompleteTextView) activity.findViewById(R.id.emailInput)).setText(email);
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    /**
     * Converts the field's error to a String so assertEquals can compare it with a resource
     * string; null means the field shows no error.
     */
    private static String error(RecoverPswActivity activity) {
        CharSequence error = ((AutoCompleteTextView) activity.findViewById(R.id.emailInput)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void validEmailAsksTheBackendForAResetAndTheLoginScreenConfirms() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.recoverPswButton).performClick();
        // The login screen must start the recovery screen for a result, and this intent is kept so
        // the result can later be delivered back against the same request.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RecoverPswActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the captured intent rather than with setupActivity, so the activity receives
        // exactly what the login screen sent.
        RecoverPswActivity recover = Robolectric.buildActivity(RecoverPswActivity.class, started.intent).setup().get();
        ((AutoCompleteTextView) recover.findViewById(R.id.emailInput)).setText("carol@daltarel.example");
        recover.findViewById(R.id.submitButton).performClick();

        assertTrue(recover.isFinishing());
        // The backend records usernames, not addresses, so the wait looks for the account name
        // carol, which this address is expected to belong to.
        await(() -> backend.resets().contains("carol"));
        // Robolectric does not pass results between these activities by itself, so the recovery
        // screen's result code is handed to the login screen by hand, with no data intent.
        shadowOf(login).receiveResult(started.intent, shadowOf(recover).getResultCode(), null);
        assertEquals(login.getString(R.string.recovery_psw_ok), snackbar(login));
    }

    @Test
    public void deviceAccountEmailsAreSuggested() {
        AccountManager accounts = AccountManager.get(context());
        // Of these three accounts, two share one address under different types and one name is not
        // an address, yet the test expects a single suggestion: duplicates merged and
        // non-addresses dropped.
        shadowOf(accounts).addAccount(new Account("dora@daltarel.example", "com.example"));
        shadowOf(accounts).addAccount(new Account("dora@daltarel.example", "com.example.other"));
        shadowOf(accounts).addAccount(new Account("dora", "com.example"));

        RecoverPswActivity activity = Robolectric.setupActivity(RecoverPswActivity.class);

        AutoCompleteTextView email = activity.findViewById(R.id.emailInput);
        assertEquals(1, email.getAdapter().getCount());
        assertEquals("dora@daltarel.example", email.getAdapter().getItem(0));
    }

    @Test
    public void emptyAndInvalidEmailsAreRefused() {
        RecoverPswActivity empty = submit("");
        assertEquals(empty.getString(R.string.error_field_required), error(empty));
        // Taking focus is part of the expected refusal of an empty field, besides the
        // required-field error.
        assertTrue(empty.findViewById(R.id.emailInput).isFocused());

        // This address has no dot after the @ and must be refused as invalid; a result code of 0
        // is RESULT_CANCELED, so no OK result was set.
        RecoverPswActivity invalid = submit("carol@daltarel");
        assertEquals(invalid.getString(R.string.error_invalid_email), error(invalid));
        assertEquals(0, shadowOf(invalid).getResultCode());
    }

    @Test
    public void offlineRecoveryShowsTheSnackbars() {
        Device.goOffline();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.recoverPswButton).performClick();
        // Offline, the login screen shows a no-connection snackbar and starts no activity at all.
        assertEquals(login.getString(R.string.no_connection), snackbar(login));
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        // submit builds the recovery screen directly, since the login screen refused to start it
        // while offline.
        RecoverPswActivity recover = submit("carol@daltarel.example");
        assertEquals(recover.getString(R.string.sns_network_unavailabe), snackbar(recover));
        assertEquals(0, shadowOf(recover).getResultCode());
    }

    @Test
    public void toolbarBackArrowClosesTheScreen() {
        RecoverPswActivity activity = Robolectric.setupActivity(RecoverPswActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The back arrow has no id, so every ImageButton child of the toolbar is clicked, relying
        // on the arrow being among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks what the app sets up at launch under Robolectric: the notification channels and crash
 * reporting created along with the Application, one captured exception reaching a local
 * BackendStub, and the first views of the login and recovery screens.
 */
package com.daltarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.sentry.Sentry;
import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationCreatesTheAlarmChannelsAndStartsCrashReporting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // Channel ids run from 1 to 7. The loop below opens each channel's sound and reads one
        // byte, so every sound must resolve to a readable resource holding at least one byte.
        assertEquals(7, manager.getNotificationChannels().size());
        NotificationChannel first = manager.getNotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID1");
        assertEquals("Alarm 1", first.getName());
        assertEquals(Uri.parse("android.resource://com.daltarel.app/raw/2131689478"), first.getSound());
        for (int i = 1; i <= 7; i++) {
            Uri sound = manager.getNotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID" + i).getSound();
            assertTrue(app.getContentResolver().openInputStream(sound).read() >= 0);
        }

        assertTrue(Sentry.isEnabled());
        assertEquals("production", Sentry.getCurrentScopes().getOptions().getEnvironment());
    }

    @Test
    public void reportedExceptionsReachTheCrashReporter() throws Exception {
        // The stub must be listening before the capture so the report has somewhere to land, and
        // the finally block stops it even when the wait fails, freeing the port.
        BackendStub crashReporter = new BackendStub(443);
        try {
            Sentry.captureException(new IllegalStateException("test"));
            // Sending happens off the test's thread, so the test waits until the stub has parsed
            // an item of type event tagged with the production environment.
            Device.await(() -> crashReporter.reports().contains("event production"));
        } finally {
            crashReporter.stop();
        }
    }

    @Test
    public void loginScreenOpensWithItsForm() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertNotNull(activity.findViewById(R.id.usernameEditText));
        assertNotNull(activity.findViewById(R.id.passwordEditText));
        assertNotNull(activity.findViewById(R.id.loginButton));
    }

    @Test
    public void recoverScreenOpensWithItsToolbarAndEmailField() {
        RecoverPswActivity activity = Robolectric.setupActivity(RecoverPswActivity.class);

        // A non-null support action bar shows the screen installed its toolbar as the action bar.
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.emailInput));
    }
}

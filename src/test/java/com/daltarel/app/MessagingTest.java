/*
 * Exercises FCMMessagingService both as a plain object built from a context and device info and as
 * a service created by Robolectric, against the BackendStub. Token tests vary the stored token's
 * age, the stored build version and whether an OAuth token exists. They then watch the backend for
 * an uploaded push token or an event production report. Notification tests switch
 * PreferencesStore's foreground flag and read the posted notifications from the shadow
 * NotificationManager.
 */
package com.daltarel.app;

import static com.daltarel.app.Device.await;
import static com.daltarel.app.Device.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.provider.Settings;

import app.util.PreferencesStore;
import app.util.SystemUtils;

import com.daltarel.app.utils.FCMMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends BackendTestCase {
    /**
     * The number of milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUpDevice() {
        // Every test starts with a fixed ANDROID_ID and a stored build version of 1.8.5.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PreferencesStore.setBuildVersion(context(), "1.8.5");
    }

    /**
     * Builds the service outside the Android lifecycle, so refreshTokenIfNeeded can be called
     * directly.
     */
    private static FCMMessagingService appService() {
        return new FCMMessagingService(context(), SystemUtils.getDeviceInfo(context()));
    }

    @Test
    public void refreshUploadsAStoredTokenYoungerThan45DaysOnlyWhenLoggedIn() throws Exception {
        PreferencesStore.setFcmToken(context(), "push-alice");
        // A token 44 days old is not fetched again. With no OAuth token stored nothing is
        // uploaded, and the sleep gives any background upload time to show up, since an absence
        // cannot be awaited.
        PreferencesStore.setLastFcmTokenDate(context(), System.currentTimeMillis() - 44 * DAY);

        appService().refreshTokenIfNeeded();
        Thread.sleep(300);
        assertNull(backend.pushTokenOf("alice"));

        PreferencesStore.setOauthToken(context(), Device.bearer("alice", "alice-secret"));
        // Once an OAuth token is stored, the same 44-day-old token is uploaded as stored.
        appService().refreshTokenIfNeeded();
        await(() -> "push-alice".equals(backend.pushTokenOf("alice")));
    }

    @Test
    public void oldOrOtherBuildTokensAreFetchedFromFirebaseAndAFailedFetchSendsNothing() throws Exception {
        // Acquires and closes the client of the Firebase init provider; each fetch below is
        // expected to add exactly one event production report.
        context().getContentResolver().acquireContentProviderClient("com.daltarel.app.firebaseinitprovider").close();
        PreferencesStore.setOauthToken(context(), Device.bearer("alice", "alice-secret"));
        PreferencesStore.setFcmToken(context(), "push-alice");
        // At 46 days old the token is fetched again from Firebase instead of being uploaded.
        PreferencesStore.setLastFcmTokenDate(context(), System.currentTimeMillis() - 46 * DAY);

        appService().refreshTokenIfNeeded();
        await(() -> Collections.frequency(backend.reports(), "event production") == 1);

        PreferencesStore.setLastFcmTokenDate(context(), System.currentTimeMillis());
        // Even with the date reset to now, changing the stored build version from 1.8.5 to 1.8.4
        // triggers another fetch and a second report.
        PreferencesStore.setBuildVersion(context(), "1.8.4");
        appService().refreshTokenIfNeeded();
        await(() -> Collections.frequency(backend.reports(), "event production") == 2);

        // The failed fetches leave the stored token in place and upload nothing.
        assertEquals("push-alice", PreferencesStore.getFcmToken(context()));
        assertNull(backend.pushTokenOf("alice"));
    }

    @Test
    public void newTokenIsStoredAndUploadedWhenLoggedIn() throws Exception {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();

        // A new token is stored even without a sign-in; the upload happens only once an OAuth
        // token exists.
        service.onNewToken("push-1");
        assertEquals("push-1", PreferencesStore.getFcmToken(context()));

        PreferencesStore.setOauthToken(context(), Device.bearer("alice", "alice-secret"));
        service.onNewToken("push-2");
        assertEquals("push-2", PreferencesStore.getFcmToken(context()));
        await(() -> "push-2".equals(backend.pushTokenOf("alice")));
    }

    @Test
    public void messagesBecomeNotificationsThatOpenTheLoginScreenFromTheBackground() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        NotificationManager manager = context().getSystemService(NotificationManager.class);

        // In the foreground, a data message with a message key becomes a notification on channel
        // ID1 with that text and no tap action.
        PreferencesStore.setForeground(context(), true);
        service.onMessageReceived(new RemoteMessage.Builder("daltarel@fcm.example").addData("message", "Gate open").build());
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.daltarel.app.CHANNEL_NOTIFICATION_ID1", alert.getChannelId());
        assertEquals("Acme Alert", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate open", alert.extras.getString(Notification.EXTRA_TEXT));
        assertNull(alert.contentIntent);

        PreferencesStore.setForeground(context(), false);
        Bundle payload = new Bundle();
        // A payload built from gcm.n keys and delivered in the background is shown with its own
        // title, body and channel, and tapping it opens LoginActivity.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Fire");
        payload.putString("gcm.n.body", "Hall 2");
        payload.putString("gcm.n.android_channel_id", "com.daltarel.app.CHANNEL_NOTIFICATION_ID3");
        service.onMessageReceived(new RemoteMessage(payload));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The test does not rely on the order of the manager's list, so the new notification is
        // whichever entry is not the first alert.
        Notification fire = all.get(0) == alert ? all.get(1) : all.get(0);
        assertEquals("com.daltarel.app.CHANNEL_NOTIFICATION_ID3", fire.getChannelId());
        assertEquals("Fire", fire.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hall 2", fire.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(fire.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data message without a message key posts nothing, so the count stays at two.
        service.onMessageReceived(new RemoteMessage.Builder("daltarel@fcm.example").addData("gate", "2").build());
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}

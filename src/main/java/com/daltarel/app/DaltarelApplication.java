/*
 * Sets up process-wide services when the app process starts. It registers seven high-importance
 * notification channels, each tied to its own raw sound resource, and rebroadcasts default-network
 * changes inside the app as local broadcasts. It also starts Sentry crash reporting with an
 * environment chosen by a build flag. onCreate wraps all of this between two AppStartMetrics
 * calls, so Sentry's app-start measurement covers channel creation, callback registration and
 * Sentry setup.
 */
package com.daltarel.app;

import app.util.BooleanConstants;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.performance.AppStartMetrics;

/**
 * Application.onCreate runs once per process, before any activity, service or receiver is created,
 * so channels and the network callback exist before any screen needs them.
 */
public class DaltarelApplication extends Application {

    // Sentry configuration
    private static void configureSentry(SentryAndroidOptions options) {
        // BooleanConstants.IS_STAGING picks the environment name, so Sentry keeps reports from
        // staging builds apart from production ones; the options object is changed in place inside
        // the SentryAndroid.init callback.
        if (BooleanConstants.IS_STAGING) {
            options.setEnvironment("staging");
        } else {
            options.setEnvironment("production");
        }
    }

    // Create the notification channels
    private void createNotificationChannels() {

        Uri ringtone1 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689478");
        Uri ringtone2 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689472");
        Uri ringtone3 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689473");
        Uri ringtone4 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689474");
        Uri ringtone5 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689475");
        Uri ringtone6 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689476");
        Uri ringtone7 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/2131689477");

        // One AudioAttributes instance is shared by all seven channels; USAGE_NOTIFICATION plays
        // the sound on the notification stream, so the device's notification volume applies.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // Notifications name a channel by this ID string. Once the system has created a channel,
        // its sound, lights and vibration stay as first registered and only the user can change
        // them, so editing these settings reaches existing installs only under a new ID.
        NotificationChannel serviceChannelRingtone1 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID1", "Alarm 1", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone1.setSound(ringtone1, audioAttributes);
        serviceChannelRingtone1.enableLights(true);
        serviceChannelRingtone1.enableVibration(true);
        // Values are milliseconds, starting with a delay: a 500 ms pause, a 500 ms buzz, a 500 ms
        // gap, another 500 ms buzz and a final 500 ms off, about 2.5 seconds in all.
        serviceChannelRingtone1.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone1.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone2 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID2", "Alarm 2", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone2.setSound(ringtone2, audioAttributes);
        serviceChannelRingtone2.enableLights(true);
        serviceChannelRingtone2.enableVibration(true);
        serviceChannelRingtone2.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone2.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone3 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID3", "Alarm 3", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone3.setSound(ringtone3, audioAttributes);
        serviceChannelRingtone3.enableLights(true);
        serviceChannelRingtone3.enableVibration(true);
        serviceChannelRingtone3.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone3.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone4 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID4", "Alarm 4", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone4.setSound(ringtone4, audioAttributes);
        serviceChannelRingtone4.enableLights(true);
        serviceChannelRingtone4.enableVibration(true);
        serviceChannelRingtone4.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone4.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone5 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID5", "Alarm 5", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone5.setSound(ringtone5, audioAttributes);
        serviceChannelRingtone5.enableLights(true);
        serviceChannelRingtone5.enableVibration(true);
        serviceChannelRingtone5.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone5.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone6 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID6", "Alarm 6", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone6.setSound(ringtone6, audioAttributes);
        serviceChannelRingtone6.enableLights(true);
        serviceChannelRingtone6.enableVibration(true);
        serviceChannelRingtone6.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone6.setLightColor(Color.CYAN);

        NotificationChannel serviceChannelRingtone7 = new NotificationChannel("com.daltarel.app.CHANNEL_NOTIFICATION_ID7", "Alarm 7", NotificationManager.IMPORTANCE_HIGH);
        serviceChannelRingtone7.setSound(ringtone7, audioAttributes);
        serviceChannelRingtone7.enableLights(true);
        serviceChannelRingtone7.enableVibration(true);
        serviceChannelRingtone7.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        serviceChannelRingtone7.setLightColor(Color.CYAN);



        // Creating a channel whose ID already exists does not recreate it, so running this on
        // every process start simply re-registers the same seven channels.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannelRingtone1);
        manager.createNotificationChannel(serviceChannelRingtone2);
        manager.createNotificationChannel(serviceChannelRingtone3);
        manager.createNotificationChannel(serviceChannelRingtone4);
        manager.createNotificationChannel(serviceChannelRingtone5);
        manager.createNotificationChannel(serviceChannelRingtone6);
        manager.createNotificationChannel(serviceChannelRingtone7);
    }


    /**
     * onApplicationCreate is called before super.onCreate and onApplicationPostCreate is called
     * after all setup, so the measured start window spans the whole method; moving either call
     * shortens it.
     */
    @Override
    public void onCreate() {
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();

        // Create the notification channels
        createNotificationChannels();

        // Tell the open screens when the connection is lost or comes back
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            // Fires when a default network becomes usable. The callback runs on a
            // ConnectivityManager thread, and LocalBroadcastManager delivers the CONNECTED action
            // only to receivers registered with it in this process, on the main thread.
            @Override
            public void onAvailable(Network network) {
                LocalBroadcastManager.getInstance(DaltarelApplication.this).sendBroadcast(new Intent("CONNECTED"));
            }

            @Override
            public void onLost(Network network) {
                // Fires when the current default network goes away; if another network then
                // becomes the default, onAvailable follows and a CONNECTED broadcast is sent
                // again.
                LocalBroadcastManager.getInstance(DaltarelApplication.this).sendBroadcast(new Intent("NO_CONNECTION"));
            }
        });

        // Start Sentry Crash Reporting
        SentryAndroid.init(this, options ->
                configureSentry(options));

        // Closes the app-start span opened at the top of onCreate, after Sentry has been
        // initialised.
        AppStartMetrics.onApplicationPostCreate(this);
    }
}

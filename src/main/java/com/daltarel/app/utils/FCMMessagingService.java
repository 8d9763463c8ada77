package com.daltarel.app.utils;

import com.google.android.gms.tasks.Task;

import app.util.BooleanConstants;
import app.util.HttpRequest;
import app.util.PreferencesStore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.daltarel.app.LoginActivity;
import com.daltarel.app.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.sentry.Sentry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Runs as the platform's messaging service through the no-argument constructor, or is built by app
 * code with a context and the device info so it can call refreshTokenIfNeeded. deviceInfo is
 * passed as-is to every upload and stays null on the no-argument path.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private Context context = null;
    private final List deviceInfo;

    public FCMMessagingService() {
        deviceInfo = null;
    }

    public FCMMessagingService(Context context, List deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Sends two separate entries, the token and type 1, and returns before the upload runs. The
     * upload's result is only logged, never returned.
     */
    private void sendToken(String oauthToken, String token) {
        HttpRequest httpRequest = new HttpRequest();
        List<ContentValues> postData = new ArrayList<ContentValues>();

        ContentValues token_contentValue = new ContentValues();
        token_contentValue.put("token", token);

        postData.add(token_contentValue);

        ContentValues type_contentValue = new ContentValues();
        type_contentValue.put("type", 1);

        postData.add(type_contentValue);

        URL url;
        try {
            // The flag picks the development or production endpoint. A malformed URL is reported
            // and then rethrown unchecked.
            if (BooleanConstants.IS_STAGING)
                url = new URL("http://dev-web.acme.example/v1/mobile_push_token/");
            else
                url = new URL("https://client.acme.example/v1/mobile_push_token/");
        } catch (MalformedURLException e) {
            Sentry.captureException(e);
            throw new RuntimeException(e);
        }

        // Runs on a new thread because Android does not allow network calls on the main thread.
        new Thread(() -> postToken(httpRequest, url, postData, oauthToken)).start();
    }

    /**
     * A failed task is reported here, and nothing is sent or stored. The token and its date are
     * saved right after the upload thread starts, whether or not the server accepts it.
     */
    private void onTokenFetched(String oauthToken, long current_time, Task<String> task) {
        if (!task.isSuccessful()) {
            Sentry.captureException(task.getException());
            return;
        }

        String firebaseToken = task.getResult();
        Log.d("TADDA", "FCMToken refreshed: " + firebaseToken);
        sendToken(oauthToken, firebaseToken);
        PreferencesStore.setFcmToken(this.context, firebaseToken);
        PreferencesStore.setLastFcmTokenDate(this.context, current_time);
    }

    /**
     * A null reply and any result other than SUCCESS are both logged as not authorized. Every
     * exception is reported and swallowed, including the JSONException when "result" is missing,
     * so it cannot crash the background thread.
     */
    private void postToken(HttpRequest httpRequest, URL url, List<ContentValues> postData, String oauthToken) {
        try {
            JSONObject jsonObject = httpRequest.sendJsonRequest(url, "POST", postData, oauthToken, this.deviceInfo);
            if (jsonObject == null) {
                Log.d("FCMMessagingService", "Not Authorized");
            } else {
                if (jsonObject.getString("result").equals("SUCCESS")) {
                    Log.d("FCMMessagingService", "Authorized and saved refreshed token");
                } else {
                    Log.d("FCMMessagingService", "Not Authorized");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }

    }

    public void refreshTokenIfNeeded() {
        // load the stored oauth token, or null if the user is not logged in
        String oauthToken = PreferencesStore.getOauthToken(this.context);
        // only refresh the token if we have one, ie logged in, otherwise do nothing
        if (oauthToken != null) {
            // Any stored build version other than exactly "1.8.5", including null, forces a fresh
            // Firebase fetch.
            String buildVersion = PreferencesStore.getBuildVersion(this.context);
            // check whether the stored build version is the current one
            boolean isLatestBuild = "1.8.5".equals(buildVersion);
            // load the token stored in the app
            String storedFcmToken = PreferencesStore.getFcmToken(this.context);
            // get current timemillis
            long current_time = Calendar.getInstance().getTimeInMillis();
            // load the last time we saved the token
            // check that its longer than 45 days ago, then its time to refresh again
            boolean isAnOldToken = (current_time - PreferencesStore.getLastFcmTokenDate(this.context)) > 3888000000L;
            // if have a token AND has latest build AND its not an old one
            // then it's all good, just send it and be done
            if ((storedFcmToken != null) && isLatestBuild && !isAnOldToken) {
                // The age limit 3888000000 ms is 45 days × 86,400,000 ms. current_time is read
                // before the fetch, so the saved date is when the refresh began.
                this.sendToken(oauthToken, storedFcmToken);
            } else {
                // we were either missing a token, their current token is
                // from an older version, or we haven't saved the token for too long
                // so fetch the firebase token and send it once it arrives
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> this.onTokenFetched(oauthToken, current_time, task)); // no need to check refresh or get firebase token separately
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Creating notification object
        //Intent with data param for passing to notification manager
        Intent intent = new Intent(this, LoginActivity.class);
        //Without intent flags, the activity won't come forth if its already opened
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the current millis cast to int, which may be negative. It changes
        // per notification, so an earlier PendingIntent for the same intent is not matched.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() /* Request code */,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // set some variables to be determined
        String channelId;
        String channelTitle;
        String channelMessage;

        final Map<String, String> msgData = remoteMessage.getData();
        // A "message" data key wins even if a notification part is also present, and then the
        // channel and title are fixed.
        if(msgData.containsKey("message")) {
            // it's a custom payload (ie. a data payload)
            channelMessage = msgData.get("message");
            channelTitle = "Acme Alert";
            channelId = "com.daltarel.app.CHANNEL_NOTIFICATION_ID1";
        } else {
            // it's likely a notification payload (server side stock push notification);
            // a message with neither has nothing to show
            RemoteMessage.Notification rnotification = remoteMessage.getNotification();
            if (rnotification == null) {
                return;
            }
            channelId = rnotification.getChannelId();
            channelTitle = rnotification.getTitle();
            channelMessage = rnotification.getBody();
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setContentTitle(channelTitle)
                        .setContentText(channelMessage)
                        .setSmallIcon(R.drawable.ic_daltarel_material_notification_icon_image)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(channelMessage))
                        .setAutoCancel(true)
                        .setLights(0xFF0000FF, 500, 500) // blue colour and blink every 500ms
                        .setVibrate(new long[]{500, 500, 500, 500, 500}) //time the led is on / off
                        .extend(new NotificationCompat.WearableExtender());

        // pendingIntent is given to the builder only while the app is in the background. Otherwise
        // it is created but not used.
        if (!PreferencesStore.isForeground(getApplicationContext())) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        //Id generation
        final int notificationId = new Random().nextInt(60000);
        Notification notification = notificationBuilder.build();

        // Ids are random in 0..59999, so a repeated id replaces a notification still shown under
        // it.
        notificationManager.notify(notificationId, notification);

        Log.d("FCMMessagingService", "From: " + remoteMessage.getFrom());

        // This is null for messages without a "message" data key.
        String messageBody = remoteMessage.getData().get("message");
        Log.d("FCMMessagingService", "Notification Message Body: " + messageBody);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCMMessagingService", "Refreshed token: " + token);
        // The FCM token is stored even when logged out, so it can be sent later.
        String oauthToken = PreferencesStore.getOauthToken(this);
        PreferencesStore.setFcmToken(this, token);
        // it's got a new token, so let's send their token
        // but firstly lets check if they have a token, it not, we don't update it
        // because this may be at load time, and we haven't logged in yet
        // so the login will handle re-trying to update their token
        if (oauthToken != null) {
            // Failures from sendToken, such as the rethrown URL error, are reported here and not
            // propagated.
            try {
                this.context = getApplicationContext();
                this.sendToken(oauthToken, token);
            } catch (Exception e) {
                Log.d("FCMMessagingService", "EXCEPTION");
                Sentry.captureException(e);
            }
        }
    }
}

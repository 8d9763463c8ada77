package com.daltarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import app.util.HttpRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do to the device that Robolectric plays, and read off its screen.
 */
final class Device {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void goOffline() {
        shadowOf(context().getSystemService(ConnectivityManager.class)).clearAllNetworks();
    }

    /** The bearer token that the backend stand-in issues for a sign-in. */
    static String bearer(String username, String password) throws Exception {
        List<ContentValues> login = new ArrayList<>();
        for (String[] field : new String[][]{{"username", username}, {"password", password}}) {
            ContentValues value = new ContentValues();
            value.put(field[0], field[1]);
            login.add(value);
        }
        return new HttpRequest().sendJsonRequest(new URL("https://client.service.example/v1/mobile_auth/"), "POST", login, null, null)
                .getJSONObject("token").getString("token");
    }

    /** A page's request, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /** Runs the main thread's work until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the snackbar on the screen, or null. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}

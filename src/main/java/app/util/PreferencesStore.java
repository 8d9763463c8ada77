package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferencesStore {

    // GETTERS

    /**
     * Return the build version for the application
     *
     * @param context the application's context
     * @return the stored build version
     */
    public static String getBuildVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getString("build_version", null);
    }

    /**
     * Return the username for the application
     *
     * @param context the application's context
     * @return the stored username
     */
    public static String getUsername(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getString("username", null);
    }

    /**
     * Return the fcm token for the application
     *
     * @param context the application's context
     * @return the stored fcm token
     */
    public static String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getString("fcm_token", null);
    }

    /**
     * Return the Foreground for the application
     *
     * @param context the application's context
     * @return the stored foreground flag
     */
    public static boolean isForeground(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("foreground", false);
    }

    /**
     * Return the last Fcm token date  for the application
     *
     * @param context the application's context
     * @return the stored last fcm token date
     */
    public static long getLastFcmTokenDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getLong("last_fcm_token_date", 0);
    }

    /**
     * Return the Oauth token for the application
     *
     * @param context the application's context
     * @return the stored oauth token
     */
    public static String getOauthToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getString("oauth_token", null);
    }

    /**
     * Return the password for the application
     *
     * @param context the application's context
     * @return the stored password
     */
    public static String getPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getString("password", null);
    }

    /**
     * Return the remember cred for the application
     *
     * @param context the application's context
     * @return the stored remember cred flag
     */
    public static boolean isRememberCred(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("remember_cred", false);
    }

    /**
     * Return the remember Me for the application
     *
     * @param context the application's context
     * @return the stored remember me flag
     */
    public static boolean isRememberMe(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("remember_me", false);
    }

    // SETTERS

    /**
     * Stores the build version on the preferences
     *
     * @param context the application's context
     * @param buildVersion the string to be stored
     */
    public static void setBuildVersion(Context context, String buildVersion) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("build_version", buildVersion);
        editor.apply();
    }

    /**
     * Stores the username on the preferences
     *
     * @param context the application's context
     * @param username the string to be stored
     */
    public static void setUsername(Context context, String username) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("username", username);
        editor.apply();
    }

    /**
     * Stores the fcm token on the preferences
     *
     * @param context the application's context
     * @param fcmToken the string to be stored
     */
    public static void setFcmToken(Context context, String fcmToken) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("fcm_token", fcmToken);
        editor.apply();
    }

    /**
     * Stores the isForeground on the preferences
     *
     * @param context the application's context
     * @param isForeground the boolean to be stored
     */
    public static void setForeground(Context context, Boolean isForeground) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("foreground", isForeground);
        editor.apply();
    }

    /**
     * Stores the last Fcm token date on the preferences
     *
     * @param context the application's context
     * @param lastFcmTokenDate the long to be stored
     */
    public static void setLastFcmTokenDate(Context context, long lastFcmTokenDate) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("last_fcm_token_date", lastFcmTokenDate);
        editor.apply();
    }

    /**
     * Stores the oauth token on the preferences
     *
     * @param context the application's context
     * @param oauthToken the string to be stored
     */
    public static void setOauthToken(Context context, String oauthToken) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("oauth_token", oauthToken);
        editor.apply();
    }

    /**
     * Stores the password on the preferences
     *
     * @param context the application's context
     * @param password the string to be stored
     */
    public static void setPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Stores the isRememberCred on the preferences
     *
     * @param context the application's context
     * @param isRememberCred the boolean to be stored
     */
    public static void setRememberCred(Context context, Boolean isRememberCred) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("remember_cred", isRememberCred);
        editor.apply();
    }

    /**
     * Stores the isRememberMe on the preferences
     *
     * @param context the application's context
     * @param isRememberMe the boolean to be stored
     */
    public static void setRememberMe(Context context, Boolean isRememberMe) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("remember_me", isRememberMe);
        editor.apply();
    }
}

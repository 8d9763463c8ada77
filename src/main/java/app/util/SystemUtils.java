/*
 * Device-level helpers for clearing the app cache while keeping the crash reporter's sentry
 * folder, listing account names shaped like email addresses, and checking for a network transport.
 * getDeviceInfo returns device details as a list of one-pair ContentValues. That is the shape
 * HttpRequest's toKeyValueList reads and sendJsonRequest sends as device_info. Every method is
 * static and takes what it needs from its arguments.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class SystemUtils {
    public static void clearCache(Context context) {
        try {
            // The boolean from deleteRecursive is not checked. Only an exception, such as one from
            // a null child list, reaches the catch.
            deleteRecursive(context.getCacheDir());
            Log.d("CLEAR_CACHE", "Chache deleted");
        } catch(Exception e) {
            Log.d("CLEAR_CACHE", String.valueOf(e));
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that fails. A directory that still
     * holds a sentry folder cannot itself be deleted. So for a cache holding a.tmp and sentry,
     * a.tmp goes, sentry stays and the call returns false. A null path, or one that is neither
     * file nor directory, returns false. list() gives null on an I/O error, which makes
     * children.length throw.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {

                // the crash reporter's "sentry" folder is left in place
                if(!children[i].equals("sentry")) {
                    boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return fileOrDirectory.delete();

        } else if(fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * Keeps each account name that passes isValidEmail once, in the order AccountManager returns
     * them. With no matching names the list is empty.
     */
    public static List getAccountEmails(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        List<String> potentialList = new ArrayList<>();

        for (Account account : accounts) {
            if (isValidEmail(account.name) && ! potentialList.contains(account.name)) {
                potentialList.add(account.name);
            }
        }

        return potentialList;
    }

    public static List getDeviceInfo(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name = Build.DEVICE;
        String sysName = "Android";
        String sysVer = Build.VERSION.RELEASE;
        String sysSdk = Integer.toString(Build.VERSION.SDK_INT);
        String appVer = "1.8.5";
        String androidDeviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        List<ContentValues> deviceInfo = new ArrayList<ContentValues>();

        ContentValues model_value = new ContentValues();
        // Each ContentValues holds exactly one pair, because the reader uses only the first key
        // and value. model joins maker and model with a space.
        model_value.put("model", manufacturer + " " + model);
        deviceInfo.add(model_value);

        ContentValues name_value = new ContentValues();
        name_value.put("name", name);
        deviceInfo.add(name_value);

        ContentValues sys_name_value = new ContentValues();
        sys_name_value.put("sysName", sysName);
        deviceInfo.add(sys_name_value);

        ContentValues sys_ver_value = new ContentValues();
        // Combines the release and SDK level; release 13 on SDK 33 gives 13 (API 33).
        sys_ver_value.put("sysVer", sysVer + " (API " + sysSdk + ")");
        deviceInfo.add(sys_ver_value);

        ContentValues app_ver_value = new ContentValues();
        app_ver_value.put("appVer", appVer);
        deviceInfo.add(app_ver_value);

        ContentValues android_device_id_value = new ContentValues();
        android_device_id_value.put("androidDeviceId", androidDeviceId);
        deviceInfo.add(android_device_id_value);

        return deviceInfo;
    }

    public static boolean isValidEmail(String email) {
        // Compiled on every call. The local part is one or more letters, digits and listed
        // symbols. After @ comes either a bracketed dotted quad of 1 to 3 digits per group, or
        // dot-separated labels of letters, digits and hyphens ending in a label of at least two
        // letters. A null email makes matcher throw NullPointerException.
        final Pattern EMAIL_ADDRESS = Pattern.compile(
                "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"
        );

        return EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities;

        // getActiveNetwork returns null when no network is active, which counts as unavailable.
        if (activeNetwork == null) {
            return false;
        }

        networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

        // Only the transport type is checked, not whether the network reaches the internet, so a
        // Wi-Fi link with no internet still gives true. Null capabilities give false.
        if (networkCapabilities != null &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)       ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) {
            result = true;
        }

        return result;
    }
}

package app.util;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {

    /**
     * Return the device's Android version as a number
     *
     * @param context the application's context
     * @return the major and minor release, such as 8.1 or 15.0
     */
    public double getAndroidVersion(Context context) {
        String[] release = Build.VERSION.RELEASE.split("\\.");
        return Double.parseDouble(release[0] + "." + (release.length > 1 ? release[1] : "0"));
    }
}

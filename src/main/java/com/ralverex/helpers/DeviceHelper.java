/*
 * Reads the device's ANDROID_ID from secure settings through the given screen's content resolver.
 */
package com.ralverex.helpers;

import android.app.Activity;
import android.provider.Settings;

public final class DeviceHelper {

    private DeviceHelper() {}

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

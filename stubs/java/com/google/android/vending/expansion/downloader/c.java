package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the downloader library's marshaller: starts the downloader service, and names the
 * messages between the service and its clients (a client registers with MSG_REGISTER_CLIENT and
 * its messenger as replyTo; the service answers MSG_STATE with the state in arg1 and MSG_PROGRESS
 * with a b_2 in obj).
 */
public final class c {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_STATE = 2;
    public static final int MSG_PROGRESS = 3;

    private c() {}

    /**
     * Starts the service when a download is required, and says whether it was. The stand-in keeps
     * no record of finished downloads (the licence server never names the files), so a download is
     * always required. Throws when the app's package can't be found.
     */
    public static int d(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}

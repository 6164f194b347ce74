/*
 * Handles the alarm broadcast by passing the context and intent, together with
 * ExpansionDownloaderService, to c.d. A NameNotFoundException from that call is logged and
 * otherwise ignored.
 */
package com.ralverex.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralverex.logging.Logger;

/**
 * Starts the expansion downloader service, if required, when the alarm fires.
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {

    private final Logger logger = Logger.getLogger(ExpansionAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            com.google.android.vending.expansion.downloader.c.d(context, intent, ExpansionDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("", e);
        }
    }
}

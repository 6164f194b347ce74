/*
 * Builds a crash report manager whose completion callback shows a non-cancellable retry dialog
 * only when the report timed out.
 */
package com.ralverex.crashmanager;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralverex.R;

public final class CrashDialogFactory {

    private CrashDialogFactory() {}

    /**
     * Makes the crash report manager of a screen. When the report has timed out, a dialog offers
     * a retry that runs onRetry; otherwise the screen goes on.
     */
    public static CrashReportManager create(Activity activity, boolean timeoutEnabled, Runnable onRetry) {
        // A one-element array lets the callback reach the manager built in the same expression; it
        // is filled only after the constructor returns, so the callback must run later.
        CrashReportManager[] manager = new CrashReportManager[1];
        manager[0] = new CrashReportManager(activity, timeoutEnabled, () -> {
            if (manager[0].hasTimedOut()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.crash_report_timeout)
                        .setPositiveButton(R.string.retry, (dialog, id) -> onRetry.run())
                        .setCancelable(false)
                        .show();
            }
        });
        return manager[0];
    }
}

/*
 * Test support for Robolectric: stands in for the system parts the downloader screen relies on,
 * placing a bound service and a ready expansion file, and renders a screen's visible content as
 * text for tests to compare.
 */
package com.ralverex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.e;
import com.ralverex.expansion.ExpansionDownloaderService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric for the start and the tests.
 */
public final class Host {

    private Host() {}

    /**
     * Creates the downloader service and hands its binder to the app's bindService calls.
     */
    public static ServiceController<ExpansionDownloaderService> downloaderService() {
        ServiceController<ExpansionDownloaderService> service = Robolectric.buildService(ExpansionDownloaderService.class).create();
        FriendsApplication app = FriendsApplication.getInstance();
        // Registers the binder for the service's component, so a bindService for that component,
        // as DownloaderClientHelper.connect makes, gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExpansionDownloaderService.class), service.get().onBind(new Intent()));
        return service;
    }

    /**
     * The main expansion file in the OBB folder, of the configured size.
     */
    public static File mainExpansionFile() throws IOException {
        FriendsApplication app = FriendsApplication.getInstance();
        // Uses the same version and size that expansionFilesDelivered reads, so that check can see
        // the file.
        File file = new File(e.b(app, e.f(app, true, FriendsApplication.getConfig().getMainExpansionVersion())));
        // Its folder may not exist yet, so it is created before the file is opened.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength grows or cuts the file to the configured size without writing any content.
            out.setLength(FriendsApplication.getConfig().getMainExpansionFileSize());
        }
        return file;
    }

    /**
     * What the screen shows: its visible texts and progress bars.
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName() + ":");
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Checked in this order: texts, progress bars (… when indeterminate, else progress/max),
        // view groups walked depth-first, and any other leaf written as [game view].
        if (view instanceof TextView) {
            // Buttons are TextViews too, so their labels appear; empty texts are left out.
            if (((TextView) view).length() > 0)
                text.append("\n  ").append(((TextView) view).getText());
        }
        else if (view instanceof ProgressBar)
            text.append("\n  [progress ").append(((ProgressBar) view).isIndeterminate() ? "…" : ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax()).append("]");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), text);
        else
            text.append("\n  [game view]");
    }
}

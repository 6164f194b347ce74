/*
 * Runs the app's screen flow without a device: main hands the single launch test to JUnit so that
 * Robolectric's runner can build the Android environment, and launch walks from one started
 * activity to the next. Each pass prints the current screen, lets the main looper run for a fixed
 * step, answers a pending service start as the host would, then builds the activity that was
 * started last. The walk ends on the first pass that starts no activity.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralverex.expansion.ExpansionDownloadScreen;
import com.ralverex.expansion.ExpansionDownloaderService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher screen under Robolectric, runs the main looper, does the host's
 * part for the downloader service, and prints each screen. -Dlaunch.obb=true puts the main
 * expansion file in place first.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static void main(String[] args) {
        // Running through JUnitCore instead of calling launch directly is what gives the run its
        // Robolectric environment; the exit code is 0 only when the test passed.
        Result result = new JUnitCore().run(Request.method(LaunchApp.class, "launch"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("launch.obb"))
            Host.mainExpansionFile();
        // The service controller is made before the first screen exists, so it is ready when that
        // screen asks for the service.
        ServiceController<ExpansionDownloaderService> service = Host.downloaderService();
        FriendsApplication app = FriendsApplication.getInstance();
        Activity screen = Robolectric.buildActivity(ExpansionDownloadScreen.class).setup().get();
        // One step defaults to 3000 ms and can be changed with -Dlaunch.millis.
        Duration step = Duration.ofMillis(Long.getLong("launch.millis", 3000));
        while (screen != null) {
            System.out.println(Host.screenText(screen));
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // getNextStartedService removes the request it returns, so each requested start gets
            // exactly one startCommand here.
            if (shadowOf(app).getNextStartedService() != null) {
                System.out.println("(host: starting ExpansionDownloaderService)");
                service.startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idleFor(step);
                System.out.println(Host.screenText(screen));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // The activity is built from the recorded intent, so the new screen sees its extras; a
            // null intent ends the loop.
            screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}

/*
 * Checks, under Robolectric, the crash reporting that runs when the launcher screen starts after a
 * crash. crashOnce makes a crash and passes it to the default uncaught exception handler; a later
 * screen start then decides whether to send a report, when to show the retry dialog and what the
 * report holds. Sent reports land as folders under crash-server in the files directory, and the
 * Java log written to LogJava.txt shows which path was taken. setUp puts the main expansion file
 * in place before each test.
 */
package com.ralverex.crashmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.ralverex.FriendsApplication;
import com.ralverex.Host;
import com.ralverex.expansion.ExpansionDownloadScreen;
import com.ralverex.helpers.FileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportManagerTest {

    private final FriendsApplication app = FriendsApplication.getInstance();
    private final File root = app.getFilesDir();

    @Before
    public void setUp() throws IOException {
        Host.mainExpansionFile();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The network is captured when the test object is built, before any test goes offline, so
     * setOnline(true) puts back the original network.
     */
    private final NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();

    private void setOnline(boolean online) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? network : null);
    }

    private String javaLog() {
        return FileReader.readText(new File(root, "LogJava.txt"));
    }

    private File[] sentReports() {
        File[] reports = new File(root, "crash-server").listFiles();
        // listFiles returns null when crash-server is missing or is not a directory, and both
        // cases count as no reports.
        return reports == null ? new File[0] : reports;
    }

    /**
     * A first run whose test crash reaches the uncaught exception handler, as on a device.
     */
    private void crashOnce() {
        ExpansionDownloadScreen screen = Robolectric.setupActivity(ExpansionDownloadScreen.class);
        try {
            // fail throws an AssertionError, which the RuntimeException catch doesn't take, so a
            // missing throw still fails the test.
            CrashDialogFactory.create(screen, true, null).saveJavaDummyException("x");
            fail();
        } catch (RuntimeException e) {
            assertEquals("x", e.getMessage());
            // The caught exception is passed by hand to the handler a device thread would reach,
            // so the crash is recorded for the next start.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    @Test
    public void cleanStartReportsNoCrash() {
        Robolectric.setupActivity(ExpansionDownloadScreen.class);
        // Eight seconds runs past the seven-second point at which an unsent report brings up the
        // retry dialog, so a missing dialog here means none was scheduled.
        idle(8000);
        assertTrue(javaLog().contains("hasCrashedInLastSession() == 0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, sentReports().length);
    }

    @Test
    public void testCrashIsSentAtTheNextStartWithLogsAndProfile() throws IOException {
        // The ANDROID_ID set here appears as the userId in the report.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Files.write(new File(root, "Log.txt").toPath(), "native log".getBytes());
        new File(root, "Saves").mkdirs();
        Files.write(new File(root, "Saves/Players.xml").toPath(), "<Players><CurrentProfile Key=\"p1\"/></Players>".getBytes());
        Files.write(new File(root, "Saves/p1_profile.xml").toPath(), "<Profile/>".getBytes());
        crashOnce();

        Robolectric.setupActivity(ExpansionDownloadScreen.class);
        idle(1000);
        File[] reports = sentReports();
        assertEquals(1, reports.length);
        String report = FileReader.readText(new File(reports[0], "report.txt"));
        assertTrue(report, report.contains("appSecret: friends-crash-reports\nuserId: device-1"));
        assertTrue(report.contains("java.lang.RuntimeException: x"));
        String logs = FileReader.readText(new File(reports[0], "Log.txt"));
        // The native log comes first, followed by a separator of CRLF lines and then the Java log.
        assertTrue(logs.startsWith("native log\r\n\r\n-----LogJava.txt\r\n-------\r\n"));
        assertTrue(logs.contains("saveJavaDummyException: x"));
        // The profile is sent zipped, so its file begins with the ZIP signature PK.
        assertTrue(FileReader.readText(new File(reports[0], "p1_profile.xml")).startsWith("PK"));
        assertTrue(javaLog().contains("getMinidumpDirectory"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineOrRefusedReportsEndWithoutRetry() throws IOException {
        crashOnce();
        setOnline(false);
        Robolectric.setupActivity(ExpansionDownloadScreen.class);
        idle(8000);
        assertEquals(0, sentReports().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The crash server refuses: sending fails.
        setOnline(true);
        // An empty regular file at the crash-server path takes the place of the directory, so
        // sending fails.
        Files.write(new File(root, "crash-server").toPath(), new byte[0]);
        Robolectric.setupActivity(ExpansionDownloadScreen.class);
        idle(8000);
        assertTrue(javaLog().contains("onSendingFailed"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void timedOutReportOffersRetryThatRestartsTheScreen() {
        crashOnce();
        // The activity is created while still online and is only started after going offline, so
        // the report tries to send with no network.
        ActivityController<ExpansionDownloadScreen> controller = Robolectric.buildActivity(ExpansionDownloadScreen.class).create();
        setOnline(false);
        controller.start().resume();
        // The dialog shows at 7000 ms and no earlier: nothing is there at 6900 ms, and it is there
        // 100 ms later.
        idle(6900);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(ExpansionDownloadScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, sentReports().length);
    }
}

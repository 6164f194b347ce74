/*
 * Checks, under Robolectric, the launcher screen that either finds the main expansion file and
 * starts the game, or starts the downloader service and shows its progress and states. Host places
 * the expansion file or prepares the downloader service before a screen is built, and the tests
 * move the main looper on by set amounts of time to hit scheduled steps. After a finished download
 * the screen checks the file, and completeDownload runs background tasks inline so that this check
 * ends within one idle. Results are read from the screen's views and from the activities and
 * services the application recorded as started.
 */
package com.ralverex.expansion;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.b_2;
import com.ralverex.FriendsApplication;
import com.ralverex.Host;
import com.ralverex.activity.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.n;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadScreenTest {

    private final FriendsApplication app = FriendsApplication.getInstance();

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String status(ExpansionDownloadScreen screen) {
        return ((TextView) screen.findViewById(n.f)).getText().toString();
    }

    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // A null intent, meaning no activity was started, comes back as null rather than throwing.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startsTheGameOneSecondAfterFindingTheFiles() throws IOException {
        Host.mainExpansionFile();
        ExpansionDownloadScreen screen = Robolectric.setupActivity(ExpansionDownloadScreen.class);
        // The split into 900 and 100 ms shows that the game is started one second after the files
        // are found and not before.
        idle(900);
        assertNull(nextActivity());
        idle(100);
        assertEquals(GameActivity.class.getName(), nextActivity());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadWithoutLicenceShowsTheUnlicensedFailure() {
        ServiceController<ExpansionDownloaderService> service = Host.downloaderService();
        ExpansionDownloadScreen screen = Robolectric.setupActivity(ExpansionDownloadScreen.class);
        // Without the expansion file, the screen asks for the downloader service and waits in an
        // indeterminate state.
        assertEquals(ExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Waiting for download to start", status(screen));
        assertTrue(((ProgressBar) screen.findViewById(n.h)).isIndeterminate());

        // Only when the host runs the service does it report back, and this build's licence check
        // then fails.
        service.startCommand(0, 1);
        idle(0);
        assertEquals("Download failed because you may not have purchased this app\n(STATE_FAILED_UNLICENSED)", status(screen));
        assertEquals(View.GONE, screen.findViewById(n.g).getVisibility());
        assertFalse(((ProgressBar) screen.findViewById(n.h)).isIndeterminate());
    }

    @Test
    public void showsProgressAndStates() {
        Host.downloaderService();
        ExpansionDownloadScreen screen = Robolectric.setupActivity(ExpansionDownloadScreen.class);
        screen.c(4);
        // 4L << 20 is 4,194,304 and 1L << 20 is 1,048,576; the expected bar values 16384 and 4096
        // are these divided by 256, and their ratio of one quarter gives 25% and the 1.00MB /
        // 4.00MB text.
        screen.a(new b_2(4L << 20, 1L << 20, 0, 0));
        ProgressBar bar = screen.findViewById(n.h);
        assertEquals(16384, bar.getMax());
        assertEquals(4096, bar.getProgress());
        assertEquals("25%", ((TextView) screen.findViewById(n.e)).getText().toString());
        assertEquals("1.00MB / 4.00MB", ((TextView) screen.findViewById(n.d)).getText().toString());

        // A paused state names no failure and keeps the content; a repeated state changes nothing.
        screen.c(7);
        assertEquals("Download paused", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(n.g).getVisibility());
        // The view is hidden by hand so that the repeated state below can be seen to leave it
        // alone.
        screen.findViewById(n.g).setVisibility(View.GONE);
        screen.c(7);
        assertEquals(View.GONE, screen.findViewById(n.g).getVisibility());
    }

    /**
     * A zip of the configured size holding one stored entry; corrupt flips a byte of its data.
     */
    private static void writeMainFile(boolean corrupt) throws IOException {
        byte[] data = "expansion file content".getBytes();
        // A first pass with an empty comment measures the archive; the second pads the comment
        // with one byte for each byte missing, so the file is exactly the configured size. This
        // needs the configured size to be at least the length of the unpadded archive.
        byte[] zip = zip(data, "");
        zip = zip(data, "x".repeat((int) FriendsApplication.getConfig().getMainExpansionFileSize() - zip.length));
        if (corrupt)
            zip[30 + "data.bin".length()] ^= 1;
        Files.write(Host.mainExpansionFile().toPath(), zip);
    }

    private static byte[] zip(byte[] data, String comment) throws IOException {
        ZipEntry entry = new ZipEntry("data.bin");
        CRC32 crc = new CRC32();
        crc.update(data);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.setComment(comment);
            out.putNextEntry(entry);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private ExpansionDownloadScreen completeDownload(boolean corrupt) throws IOException {
        // Running async tasks inline lets the file check finish within idle(0) rather than on a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.downloaderService();
        ExpansionDownloadScreen screen = Robolectric.setupActivity(ExpansionDownloadScreen.class);
        // The file is written only once the screen is up, so the screen takes the download path
        // first and finds the file afterwards.
        writeMainFile(corrupt);
        screen.c(5);
        idle(0);
        return screen;
    }

    @Test
    public void completedDownloadWithMatchingCrcStartsTheGame() throws IOException {
        ExpansionDownloadScreen screen = completeDownload(false);
        assertEquals("Game files verified", status(screen));
        assertEquals(GameActivity.class.getName(), nextActivity());
    }

    @Test
    public void completedDownloadWithWrongCrcShowsTheFailure() throws IOException {
        ExpansionDownloadScreen screen = completeDownload(true);
        assertEquals("Game files verification failed. Please reinstall the game.", status(screen));
        assertNull(nextActivity());
    }

    @Test
    public void secondInstanceFinishesAtOnce() {
        ActivityController<ExpansionDownloadScreen> controller = Robolectric.buildActivity(ExpansionDownloadScreen.class);
        // The task-root flag is set before setup so that the screen's creation already sees
        // another instance owning the task.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmStartsTheServiceWhichWaitsForTheNetwork() {
        // The receiver starts the downloader service whatever the intent holds, since an empty
        // intent is enough.
        new ExpansionAlarmReceiver().onReceive(app, new Intent());
        assertEquals(ExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Offline, the service sets its alarm for the receiver.
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(android.net.ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(null);
        Robolectric.buildService(ExpansionDownloaderService.class).create().startCommand(0, 1);
        // The alarm's PendingIntent is unwrapped through its shadow to get the saved intent, which
        // must point back at the alarm receiver.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ExpansionAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
    }
}

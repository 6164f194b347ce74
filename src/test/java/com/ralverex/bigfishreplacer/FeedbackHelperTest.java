/*
 * Checks, under Robolectric, the platform helper that the native bridge hands out once a game
 * activity is up: mail and feedback sending, save import, the offline alert, links, analytics, the
 * storage permission and rewarded video reloads. Each test builds a fresh GameActivity and fetches
 * the helper from BigFishNativeBridge in setUp. The helpers below change only simulated device
 * state: granted permissions, network, installed apps and files in the app's files directory. Most
 * tests then read the result back from the intents the application recorded as started.
 */
package com.ralverex.bigfishreplacer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import app.ads.RewardedVideoAds;
import app.analytics.metrics.Analytics;

import com.ralverex.FriendsApplication;
import com.ralverex.PlatformHelper;
import com.ralverex.activity.GameActivity;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.bigfish.VideoAdState;
import com.ralverex.helpers.FileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackHelperTest {

    /**
     * Files written by the tests go under the application's files directory, which is the same
     * root the helper reads from.
     */
    private final FriendsApplication app = FriendsApplication.getInstance();
    private final File root = app.getFilesDir();
    private GameActivity game;
    private PlatformHelper platform;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(GameActivity.class);
        platform = BigFishNativeBridge.getPlatform();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void goOffline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app whose activity, given by filter, handles the actions. */
    private void installApp(String name, IntentFilter filter) {
        // Calling this twice with the same name adds a second filter to the one component, because
        // addActivityIfNotPresent leaves an existing activity in place.
        ComponentName activity = new ComponentName(name, name + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * One app takes both the mailto compose action and message/rfc822 sends, single or multiple,
     * so it matches the plain mail intent and the intent with attachments.
     */
    private void installMailApp() throws Exception {
        IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
        compose.addDataScheme("mailto");
        installApp("mail.app", compose);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        installApp("mail.app", send);
    }

    /**
     * Takes the next recorded activity start, so each call consumes one start; it checks that this
     * is a chooser with the feedback title and returns the intent wrapped inside it.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Parent folders are made first so that nested paths such as Saves/x.xml can be written
        // into an empty directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void mailOpensAChooserOfMailAppsOrTheFallback() throws Exception {
        // With no mail app installed, the chooser wraps a SENDTO mailto: fallback that carries the
        // recipient in the EXTRA_EMAIL array.
        platform.sendEmail("support@example.com", "Help", "text");
        Intent fallback = chosen();
        assertEquals(Intent.ACTION_SENDTO, fallback.getAction());
        assertEquals(Uri.parse("mailto:"), fallback.getData());
        assertEquals("support@example.com", fallback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Once a matching app exists, the wrapped intent is aimed at that app's package and
        // carries the body as EXTRA_TEXT.
        installMailApp();
        assertTrue(platform.isEmailClientAvailable());
        platform.sendEmail("support@example.com", "Help", "text");
        Intent mail = chosen();
        assertEquals("mail.app", mail.getPackage());
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pendingSendAttachesProfileLogsAndSavesUpToTheLimit() throws Exception {
        grantStorage();
        write("Log.txt", "log");
        // Players.xml names p1 as the current profile, which the p1_profile.xml written next
        // belongs to.
        write("Saves/Players.xml", "<Players><CurrentProfile Key=\"p1\"/></Players>");
        write("Saves/p1_profile.xml", "<Profile/>");
        for (String save : new String[]{"a", "b", "c", "d"})
            write("Saves/" + save + ".xml", save);
        platform.setPendingSend(true);
        platform.sendEmail("support@example.com", "Help", "text");
        List<String> names = new ArrayList<>();
        for (Uri attachment : chosen().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            names.add(new File(attachment.getPath()).getName());
        // Five attachments are expected, and only two of the four saves are among them, under the
        // names save3 and save4.
        assertEquals(List.of("main__", "Log.txt", "LogJava.txt", "save3", "save4"), names);
        // Log.txt is copied into the activity's external cache directory, and the copy keeps the
        // original text.
        assertEquals("log", FileReader.readText(new File(game.getExternalCacheDir(), "Log.txt")));

        // The flag covers one send.
        platform.sendEmail("support@example.com", "Help", "text");
        assertEquals(Intent.ACTION_SENDTO, chosen().getAction());
    }

    @Test
    public void pendingSendAsksForTheStoragePermissionAndSendsOnceGranted() {
        platform.setPendingSend(true);
        platform.sendEmail("support@example.com", "Help", "text");
        // Without the storage grant, the send is held back and a permission request is started in
        // its place.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        grantStorage();
        // Delivering the result by hand finishes the held send, now as SEND_MULTIPLE with one
        // attachment, since this test writes no files.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent fallback = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, fallback.getAction());
        assertEquals(1, fallback.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void saveImportCopiesTheExternalSavesAndReportsEachError() throws IOException {
        // Both entry points first check the storage permission and return the same code when it is
        // missing.
        assertEquals("NO_PERMISSION", platform.exportImportSaveFiles(true, true, true));
        assertEquals("NO_PERMISSION", platform.getExternalDirPath());
        grantStorage();
        // With the permission granted but storage not mounted, each call returns its own error
        // string.
        assertEquals("External storage is not exist", platform.exportImportSaveFiles(true, true, true));
        assertEquals("Cannot use external dir", platform.getExternalDirPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = new File(platform.getExternalDirPath(), "Saves");
        // The remaining failures are checked in order: no Saves folder, then a folder holding no
        // xml files.
        assertTrue(platform.exportImportSaveFiles(true, true, true).startsWith("External directory with 'Saves' folder is not exist"));
        external.mkdirs();
        assertTrue(platform.exportImportSaveFiles(true, true, true).startsWith("No xml files found in external directory with Saves"));
        Files.write(new File(external, "a.xml").toPath(), "new".getBytes());
        assertEquals("", platform.exportImportSaveFiles(true, true, true));
        assertEquals("new", FileReader.readText(new File(root, "Saves/a.xml")));

        // A second import with existing saves overwrites a.xml and removes b.xml, which has no
        // external copy, so the internal folder ends up matching the external one.
        write("Saves/a.xml", "old");
        write("Saves/b.xml", "old");
        assertEquals("", platform.exportImportSaveFiles(true, true, true));
        assertEquals("new", FileReader.readText(new File(root, "Saves/a.xml")));
        assertFalse(new File(root, "Saves/b.xml").exists());
    }

    @Test
    public void offlineAlertKeepsTheGamePausedUntilOkOrCancel() {
        assertTrue(platform.checkConnection(true));
        goOffline();
        assertFalse(platform.isInternetAvailable());
        // The button value 0 stands for cancelling the dialog rather than clicking, so both ways
        // of closing it are covered by the same loop.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, 0}) {
            assertFalse(platform.checkConnection(true));
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No connection", shadowOf(alert).getTitle().toString());
            assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith("No Internet connection"));
            // While the alert is showing, the native side reports the game as paused.
            assertTrue(BigFishNativeBridge.nativeIsPaused());
            if (button == 0)
                alert.cancel();
            else
                alert.getButton(button).performClick();
            // Idling runs the resume that closing the dialog posted; without it the pause would
            // still be reported.
            idle();
            assertFalse(BigFishNativeBridge.nativeIsPaused());
        }
    }

    @Test
    public void linksOpenTheirPagesAndTheStoreLinkFallsBackToTheWebPage() {
        // Before checkActivities is switched on, starts are recorded without being resolved, so
        // each link's URL can be read straight from the recorded intent.
        platform.openTermsOfUse();
        assertEquals("http://gamestudio.example/terms-and-conditions/", shadowOf(app).getNextStartedActivity().getDataString());
        platform.openPrivacyPolicy();
        assertEquals("http://gamestudio.example/privacy-policy/", shadowOf(app).getNextStartedActivity().getDataString());
        platform.openDeveloperPage();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/dev"));

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        installApp("web.browser", web);
        // From here on a start that no installed activity can handle fails, and since the browser
        // takes only http, the https store link fails and the helper opens the http web page.
        shadowOf(app).checkActivities(true);
        platform.openDeveloperPage();
        assertEquals("http://gamestudio.example/hubs/hub-android/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void eventsReachAnalyticsWithTheirParams() {
        Analytics.getEvents().clear();
        platform.reportEvent("BFG_PURCHASE_COMPLETE", "1", true);
        platform.reportVideoAdState(VideoAdState.Shown);
        platform.reportVideoAdStateForLevel(VideoAdState.Completed, "7");
        // Analytics records each event as its name followed by its params in braces, and an event
        // with no params gets empty braces.
        assertEquals(List.of("BFG_PURCHASE_COMPLETE{param1=1}", "Shown{}", "Completed{param1=7}"), Analytics.getEvents());
    }

    @Test
    public void storagePermissionIsRequestedOnlyWhenNotGranted() {
        assertEquals("In process: WRITE_EXTERNAL_STORAGE", platform.requestStoragePermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        assertEquals("WRITE_EXTERNAL_STORAGE is already granted", platform.requestStoragePermission());
        // The one-element array lets the lambda set a flag; it reads true straight after the call,
        // so the runnable ran at once on the main thread.
        boolean[] ran = {false};
        platform.runOnUiThread(() -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void rewardedVideoReloadsOnlyOnline() {
        // The counter is shared and not reset between tests, so the test compares against the
        // value read at its start.
        int requests = RewardedVideoAds.getRequests();
        platform.reloadRewardedVideo();
        assertEquals(requests + 1, RewardedVideoAds.getRequests());
        goOffline();
        platform.reloadRewardedVideo();
        assertEquals(requests + 1, RewardedVideoAds.getRequests());
    }
}

/*
 * Starts App Center crash reporting in onCreate, supplies log and profile attachments for uploads,
 * and reports one outcome through the onDone Runnable given to the constructor. Results from the
 * Crashes library, the CrashListener and two Handler timers all reach postState, which moves to
 * the UI thread. There applyState records the CrashState, runs onDone and then clears it. Only the
 * first state to reach applyState triggers onDone, but later states still overwrite state, which
 * hasTimedOut reads.
 */
package com.ralverex.crashmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.helpers.DeviceHelper;
import com.ralverex.helpers.FileBytesReader;
import com.ralverex.logging.Logger;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.f.a_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrashReportManager extends CrashManagerBase {

    /**
     * Its callbacks update sendingInProgress, which checkCrashState reads, and post the failure,
     * success and send-timeout states.
     */
    private class CrashListener implements com.microsoft.appcenter.crashes.b_2 {

        private Handler timeoutHandler;

        private void onSendingTimeout() {
            postState(CrashState.SendingTimeout);
        }

        private void onUploadSucceeded() {
            postState(CrashState.UploadingSucceded);
        }

        @Override
        public boolean a() {
            return false;
        }

        @Override
        public boolean b(a_2 report) {
            return true;
        }

        @Override
        public Iterable<com.microsoft.appcenter.crashes.e.a.b_2> c(a_2 report) {
            logger.info("getErrorAttachments");
            return getErrorAttachments();
        }

        @Override
        public void d(a_2 report, Exception e) {
            sendingInProgress = false;
            logger.error("onSendingFailed", e);
            postState(CrashState.UploadingFailed);
        }

        @Override
        public void e(a_2 report) {
            sendingInProgress = true;
            logger.info("onBeforeSending");
            // The 6000 ms send timeout is armed only on the first e call for this listener,
            // because timeoutHandler stays set after that.
            if (timeoutHandler == null) {
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(this::onSendingTimeout, 6000L);
            }
        }

        @Override
        public void f(a_2 report) {
            sendingInProgress = false;
            logger.info("onSendingSucceeded");
            // Success is reported 1000 ms later, and only if onDone has not been used yet;
            // postState checks this again when the delay ends.
            if (null != onDoneCallback) {
                new Handler().postDelayed(this::onUploadSucceeded, 1000L);
            }
        }
    }

    private boolean sendingInProgress;

    private final Logger logger = Logger.getLogger(CrashReportManager.class);

    private enum CrashState {
        None,
        NoConnection,
        NoCrashes,
        UploadingSucceded,
        UploadingFailed,
        Timeout,
        SendingTimeout,
    }

    private void logLastSessionCrash(a_2 crashReport) {
        logger.info(String.format("getLastSessionCrashReport(); errorTime = %s", crashReport.a().toString()));
    }

    /**
     * Storing the result lets checkCrashState get past its null guard. Until this runs, every
     * checkCrashState call returns without posting.
     */
    private void onHasCrashedInLastSession(Boolean result) {
        logger.info(String.format("hasCrashedInLastSession() == %s", result ? "1" : "0"));
        hasCrashedLastSession = result;
        checkCrashState();
        if (result) {
            Crashes.L().a(this::logLastSessionCrash);
        }
    }

    private final Activity activity;
    private Boolean hasCrashedLastSession;
    private final CrashListener crashListener;
    private final boolean timeoutEnabled;

    private void onTimeout() {
        postState(CrashState.Timeout);
    }

    private CrashState state = CrashState.None;

    private Runnable onDoneCallback;

    private void postState(CrashState state) {
        // After onDone has run and been cleared, new states are dropped here, so state keeps its
        // last applied value.
        if (null == onDoneCallback) { return; }
        activity.runOnUiThread(() -> applyState(state));
    }

    private void checkCrashState() {
        if (null == hasCrashedLastSession) { return; }
        boolean crashLeft = hasCrashedLastSession;
        // With no crash in the last session and nothing being sent, NoCrashes is reported at once.
        // Otherwise NoConnection is reported when there is no connection. In any other case the
        // outcome is left to the listener callbacks and timers.
        if (!sendingInProgress && !crashLeft) {
            postState(CrashState.NoCrashes);
        } else if (!BigFishNativeBridge.IsInternetConnectionPresent()) {
            postState(CrashState.NoConnection);
        }
    }

    private Iterable<com.microsoft.appcenter.crashes.e.a.b_2> getErrorAttachments() {
        StringBuilder logs = getLogs();

        // Only the last 4,000,000 characters are kept, so Log.txt text at the front is dropped
        // first, and then the LogJava header is put back in front. For example, 4,500,000
        // characters lose their first 500,000 and then gain the header.
        if (logs.length() > 4000000) {
            logs.delete(0, logs.length() - 4000000);
            logs.insert(0, "\r\n\r\n-----LogJava.txt\r\n-------\r\n");
        }

        List<com.microsoft.appcenter.crashes.e.a.b_2> result = new ArrayList<>();
        com.microsoft.appcenter.crashes.e.a.b_2 logAttachment = com.microsoft.appcenter.crashes.e.a.b_2.s(logs.toString(), "Log.txt");
        result.add(logAttachment);

        File profileFile = getPlayersProfileFile();
        // The profile is added as a zip only when the file exists and FileBytesReader returns
        // bytes; otherwise the log is the only attachment.
        if (null != profileFile) {
            byte[] data = FileBytesReader.getZippedBytes(profileFile);
            if (null != data) {
                com.microsoft.appcenter.crashes.e.a.b_2 profileAttachment = com.microsoft.appcenter.crashes.e.a.b_2.r(data, profileFile.getName(), "application/zip");
                result.add(profileAttachment);
            }
        }

        return result;
    }

    private void initNdkCrashes() {
        logger.info("initNdkCrashes");
        Crashes.M().a(this::onMinidumpDirectory);
    }

    @Override
    public void onCreate(Bundle extras) {
        String appKey = FriendsApplication.getConfig().getAppCenterSecret();
        String deviceId = DeviceHelper.getDeviceId(this.activity);

        b.d.a.b_2.v(Log.VERBOSE);

        Crashes.g0(crashListener);
        b.d.a.b_2.x(activity.getApplication(), appKey, Crashes.class);
        b.d.a.b_2.w(deviceId);

        Crashes.P().a(this::onHasCrashedInLastSession);

        // The 7000 ms timer posts Timeout even while an upload is running, as long as onDone is
        // still set at that point.
        if (timeoutEnabled) {
            new Handler().postDelayed(this::onTimeout, 7000L);
        }

        initNdkCrashes();
    }

    private void onMinidumpDirectory(String remoteMinidumpPath) {
        if (null == remoteMinidumpPath) { return; }

        logger.info("getMinidumpDirectory");

        setUpBreakpad(remoteMinidumpPath);
        activity.runOnUiThread(() -> {});

        checkCrashState();
    }

    public CrashReportManager(Activity activity, boolean timeoutEnabled, Runnable onDone) {
        this.activity = activity;
        this.timeoutEnabled = timeoutEnabled;
        this.onDoneCallback = onDone;
        crashListener = new CrashListener();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    private void applyState(CrashState state) {
        this.state = state;

        if (state == CrashState.Timeout) {
            logger.info("Crash uploading timeout");
        } else if (state == CrashState.SendingTimeout) {
            logger.info("onBeforeSending - timeout");
        }

        if (null != onDoneCallback) {
            onDoneCallback.run();
        }

        // Every call here comes through runOnUiThread, so the null check above and this clear
        // cannot interleave, and onDone runs at most once.
        onDoneCallback = null;
    }

    // Crashes the app on the UI thread with the given message
    @Override
    protected void saveJavaDummyException(String message) {
        logger.info("saveJavaDummyException: " + message);
        // The exception is built on the calling thread, so its stack trace shows the caller, but
        // it is thrown later on the UI thread.
        RuntimeException exception = new RuntimeException(message);
        activity.runOnUiThread(() -> {
            throw exception;
        });
    }

    public boolean hasTimedOut() {
        return state == CrashState.Timeout || state == CrashState.SendingTimeout;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

}

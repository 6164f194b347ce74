/*
 * Runs the expansion-file screen. initialize decides whether a download is needed, and the
 * DownloaderClientHelper is connected between onResume and onStop while the library's state and
 * progress callbacks update the views. When the state reaches STATE_COMPLETED, an AsyncTask reads
 * each zip entry that carries a CRC, compares its CRC32 and, on success, hands off through
 * DelayedActions. Progress from both the download and the verification goes through the same a
 * override. The volatile destroyed flag set in onDestroy tells the background task to stop.
 */
package com.ralverex.expansion;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralverex.DelayedActions;
import com.ralverex.FriendsApplication;
import com.ralverex.ViewList;
import com.ralverex.activity.CocosActivityBase;
import com.ralverex.bigfishreplacer.PurchaseActivity;
import com.ralverex.crashmanager.CrashDialogFactory;
import com.ralverex.helpers.ClassFactory;
import com.ralverex.logging.Logger;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.b_2;
import com.google.android.vending.expansion.downloader.e;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.n;
import org.cocos2dx.lib.o;
import org.cocos2dx.lib.p;

/**
 * Shows the progress of the expansion file download and verifies the downloaded files.
 */
public class ExpansionDownloadScreen extends CocosActivityBase implements IDownloaderClient
{
    private final Logger logger = Logger.getLogger(ExpansionDownloadScreen.class);

    /**
     * Written on the UI thread in onDestroy and read by the verification task after each chunk,
     * which is why it is volatile.
     */
    private volatile boolean destroyed;

    private DownloaderClientHelper mDownloaderClient;
    private TextView statusText;
    private TextView progressPercent;
    private TextView progressFraction;
    private ProgressBar progressBar;
    private View contentView;
    private int lastErrorCode;

    private Handler handler;

    private void notifyResume() {
        // mDownloaderClient stays null until initialize creates it, so lifecycle calls before then
        // do nothing.
        if (mDownloaderClient == null)
            return;

        mDownloaderClient.connect();
    }

    private void notifyStop() {
        if (mDownloaderClient == null)
            return;

        mDownloaderClient.disconnect();
    }

    private void setStatus(String status, String log) {
        logger.info(log);

        if (statusText != null)
            statusText.setText(status);
    }

    private void initViews() {
        setContentView(o.a);

        contentView = findViewById(n.g);
        progressBar = findViewById(n.h);
        statusText = findViewById(n.f);
        progressFraction = findViewById(n.d);
        progressPercent = findViewById(n.e);
    }

    private void retryDownload() {
        restart();
    }

    @Override
    public void a(b_2 progress) {
        long total = progress.b;
        long current = progress.c;

        // Shifting by 8 divides by 256 so the byte counts fit the int range of ProgressBar; for
        // example, 3,000,000,000 total bytes become 11,718,750. The percentage uses the full long
        // values, so 750 of 3,000 bytes gives 25.
        int intTotal = (int)(total >> 8);
        int intProgress = (int)(current >> 8);

        long progressRatio = current*100/total;
        String fraction = e.d(current, total);
        progressBar.setMax(intTotal);
        progressBar.setProgress(intProgress);
        progressPercent.setText(Long.toString(progressRatio) + "%");
        progressFraction.setText(fraction);
    }

    @Override
    public void b(Messenger messenger) {
        mDownloaderClient.onServiceConnected(messenger);
    }

    @Override
    public void c(int newErrorCode) {
        if (lastErrorCode == newErrorCode)
            return;

        lastErrorCode = newErrorCode;

        showDownloadStatus(e.e(newErrorCode), newErrorCode);

        // Содержит состояния, для которых контент не нужно показывать
        List<Integer> invisibleContent = Arrays.asList(STATE_FAILED_CANCELED, STATE_FAILED, STATE_FAILED_FETCHING_URL,
                STATE_FAILED_UNLICENSED, STATE_PAUSED_NEED_CELLULAR_PERMISSION,
                STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, STATE_COMPLETED);

        // Состояния, для которых индикатор загрузки определенный. В остальных случаях - индикатор загрузки неопределенный
        List<Integer> determinates = Arrays.asList(STATE_DOWNLOADING, STATE_FAILED_CANCELED, STATE_FAILED,
                STATE_FAILED_FETCHING_URL, STATE_FAILED_UNLICENSED, STATE_PAUSED_NEED_CELLULAR_PERMISSION,
                STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, STATE_PAUSED_BY_REQUEST, STATE_PAUSED_ROAMING,
                STATE_PAUSED_SDCARD_UNAVAILABLE, STATE_COMPLETED);

        boolean invisibleContentStatus = (invisibleContent.contains(newErrorCode));
        boolean determinateStatus = (determinates.contains(newErrorCode));

        int contentVisibility = invisibleContentStatus ? View.GONE : View.VISIBLE;
        if (contentView.getVisibility() != contentVisibility)
            contentView.setVisibility(contentVisibility);

        progressBar.setIndeterminate(!determinateStatus);

        // A completed download starts CRC verification of the downloaded files.
        if (newErrorCode == STATE_COMPLETED) {
            this.verifyExpansionFiles();
        }
    }

    /**
     * A stateCode of -1 skips the field-name lookup. A found name is always added to the log
     * line, but to the on-screen text only when it contains "FAILED".
     */
    private void showDownloadStatus(int downloadStatusStringId, int stateCode) {
        String downloadStatusString = getString(downloadStatusStringId);
        String error = "";
        String errorStatus = downloadStatusString;
        if (stateCode != -1)
        {
            error = ClassFactory.getFieldName(IDownloaderClient.class, stateCode);
            if (!error.equals(""))
            {
                // For example, if getFieldName returns "STATE_FAILED", the log line becomes
                // "<status> (STATE_FAILED)" and the screen shows the status with "(STATE_FAILED)"
                // on a new line.
                errorStatus = downloadStatusString + " (" + error + ")";
                if (error.contains("FAILED")) {
                    downloadStatusString = downloadStatusString + "\n(" + error + ")";
                }
            }
        }
        setStatus(downloadStatusString, errorStatus);
    }

    @Override
    protected void addListeners(ViewList viewList) {
        Cocos2dxActivity.V(this);
        cocosEnabled = false;

        // The crash dialog gets retryDownload, so its retry action calls restart.
        viewList.add(CrashDialogFactory.create(this, true, this::retryDownload));
    }

    @Override
    protected void initialize() {
        // Opening this screen in a configuration without expansion files is treated as fatal, so
        // the activity throws instead of going on.
        if (!FriendsApplication.getConfig().usesExpansionFiles()) {
            String msg = "Error: This version of game must not execute ExpansionDownloaderActivity";
            logger.info(msg);
            throw new RuntimeException(msg);
        }

        mDownloaderClient = new DownloaderClientHelper(this, this);
        // There are three outcomes. A started download shows the views and connects. No download
        // with files not delivered shows a fixed error and never connects. Delivered files skip
        // the views and start DelayedActions after 1000 ms.
        boolean downloadStarted = mDownloaderClient.startDownloadIfRequired();

        if (downloadStarted)
        {
            initViews();
            notifyResume();
        }
        else if (!mDownloaderClient.expansionFilesDelivered())
        {
            initViews();
            setStatus("Error. Please update game to the succeeding version", "Error. Please update game to the succeeding version");
        }
        else
        {
            handler = new Handler();
            DelayedActions.startDelayed(this, handler, 1000);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this activity is not the task root it finishes at once, and the rest of onCreate,
        // including initSdk, is skipped for that instance.
        if (!isTaskRoot())
        {
            finish();
            logger.warn("[Workaround] Ignore the activity started from icon!");
            return;
        }

        // The banner is logged in any non-release build, or in a release build when isDebugMode()
        // returns true.
        if (!FriendsApplication.isReleaseBuild() || isDebugMode())
        {
            logger.info("------------------------------------------------");
            logger.info("------------------------------------------------");
            logger.info("------------------------------------------------");
            logger.info("onCreate");
        }

        //init BigFish Sdk
        PurchaseActivity.initSdk(this);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with notifyStop in onStop, so the helper is connected again on each resume after
        // a stop.
        notifyResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        notifyStop();
    }

    void verifyExpansionFiles()
    {
        new AsyncTask<Object, b_2, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                try
                {
                    // The main file name comes from the configured main expansion version. When
                    // e.a returns false for that name and the configured size, the task reports
                    // false without opening the zip.
                    String fileName = e.f(ExpansionDownloadScreen.this, true, FriendsApplication.getConfig().getMainExpansionVersion());

                    if (!e.a(ExpansionDownloadScreen.this, fileName, FriendsApplication.getConfig().getMainExpansionFileSize(), false)){
                        logger.info("doInBackground - " + fileName + " does not exists");
                        return false;
                    }

                    // Open the expansion zip file
                    b.c.a.c.a.a.b_2 zipFile = new b.c.a.c.a.a.b_2(e.b(ExpansionDownloadScreen.this, fileName));

                    // Get the entries
                    b.c.a.c.a.a.b_2.a_2[] entries = zipFile.b();
                    // length adds up each entry's h and serves as the total for progress and
                    // remaining time, while bytesProcessed grows by the bytes actually read.
                    long length = 0;
                    for (b.c.a.c.a.a.b_2.a_2 entry : entries)
                        length += entry.h;

                    // Entries are read in chunks of at most 262,144 bytes; for example, an entry
                    // of 600,000 bytes takes reads of 262,144, 262,144 and 75,712.
                    final int bufferSize = 256*1024;
                    byte[] buffer = new byte[bufferSize];

                    long bytesProcessed = 0;
                    float speed = 0;

                    for (b.c.a.c.a.a.b_2.a_2 entry : entries)
                    {
                        // Skip entries without CRC information
                        if (-1 == entry.g)
                            continue;

                        long uncompressedSize = entry.i;

                        CRC32 crc = new CRC32();

                        DataInputStream stream = null;
                        try
                        {
                            stream = new DataInputStream(zipFile.d(entry.b));

                            long timeStart = SystemClock.uptimeMillis();
                            while (uncompressedSize > 0)
                            {
                                int usize = (int) Math.min(bufferSize, uncompressedSize);
                                // readFully throws EOFException if the stream ends before usize
                                // bytes. That is an IOException, so the outer catch logs it and
                                // the task reports false.
                                stream.readFully(buffer, 0, usize);
                                crc.update(buffer, 0, usize);
                                uncompressedSize -= usize;

                                long timeFinish = SystemClock.uptimeMillis();

                                // For example, 262,144 bytes in 8 ms is 32,768 bytes per
                                // millisecond. A chunk read in under 1 ms publishes nothing and is
                                // not added to bytesProcessed.
                                long timeSpentMs = timeFinish - timeStart;
                                if (timeSpentMs > 0)
                                {
                                    float bytesPerMs = (float)usize / timeSpentMs;

                                    // With alpha 0.005 each sample moves the speed only slightly:
                                    // a speed of 30,000 and a sample of 40,000 bytes per ms give
                                    // 30,050.
                                    float alpha = 0.005f;
                                    // smooth the speed once there is an earlier value
                                    float newSpeed = (0.f == speed)? bytesPerMs: speed * (1.f - alpha) + bytesPerMs * alpha;

                                    bytesProcessed += usize;
                                    long bytesRemained = length - bytesProcessed;
                                    speed = newSpeed;
                                    // The result is in milliseconds because the speed is in bytes
                                    // per ms; 100,000,000 bytes left at 32,768 bytes per ms gives
                                    // 3,051.
                                    long remainedTime = (long) (bytesRemained / newSpeed);

                                    publishProgress(new b_2(length, bytesProcessed, remainedTime, speed));
                                }
                                // This is checked after every chunk, so a destroyed activity stops
                                // the task within one read. It returns true, so onPostExecute
                                // takes the success branch.
                                if (destroyed)
                                {
                                    return true;
                                }
                                // Resetting timeStart times each chunk on its own, and a chunk
                                // with no measurable time still moves the start forward.
                                timeStart = timeFinish;
                            }

                            // One mismatching entry fails the whole check, and the entries after
                            // it are not read.
                            if (crc.getValue() != entry.g)
                            {
                                Logger.logError("LVLDL", "CRC does not match for entry: " + entry.b);
                                Logger.logError("LVLDL", "In file: " + entry.d());
                                return false;
                            }
                        }
                        finally
                        {
                            // The finally closes the entry stream on every exit from the loop
                            // body, including the early return on destroy and the CRC failure.
                            if (null != stream)
                                stream.close();
                        }
                    }
                    return true;
                }
                catch (IOException e)
                {
                    logger.error("", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (result)
                {
                    // Success shows string p.k and starts DelayedActions with no handler and no
                    // delay. Failure only shows p.l and leaves the screen in place.
                    showDownloadStatus(p.k, -1);
                    DelayedActions.startDelayed(ExpansionDownloadScreen.this, null, 0);
                }
                else
                {
                    showDownloadStatus(p.l, -1);
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute()
            {
                showDownloadStatus(p.m, -1);
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(b_2... values)
            {
                // Verification progress goes through the same a override as download progress, so
                // the bar, percent and fraction text follow the check.
                a(values[0]);
                super.onProgressUpdate(values);
            }
        }.execute(new Object());
    }
}

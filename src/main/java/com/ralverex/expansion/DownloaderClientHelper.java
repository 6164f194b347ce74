/*
 * Connects a download screen to ExpansionDownloaderService in steps: startDownloadIfRequired
 * starts the service only when the main file is absent, connect binds to it, and the binder is
 * wrapped in a Messenger and given to the client. Registration then needs
 * onServiceConnected(Messenger), which sends the service a register message whose reply address is
 * this helper's own Messenger. Messages the service sends back arrive on the main thread and are
 * passed to the client by type.
 */
package com.ralverex.expansion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.b_2;
import com.google.android.vending.expansion.downloader.c;
import com.google.android.vending.expansion.downloader.e;
import com.ralverex.FriendsApplication;
import com.ralverex.logging.Logger;

/**
 * The download screen's link to ExpansionDownloaderService: starts it when the main expansion file
 * is missing, and hands the states and progress that it sends to the client.
 */
public class DownloaderClientHelper implements ServiceConnection {

    private final Logger logger = Logger.getLogger(DownloaderClientHelper.class);
    private final Activity activity;
    private final IDownloaderClient client;
    private final Messenger clientMessenger;
    private boolean bound;

    public DownloaderClientHelper(Activity activity, IDownloaderClient client) {
        this.activity = activity;
        this.client = client;
        // The handler runs on the main looper, so the client's callbacks always happen on the UI
        // thread whatever thread the service replies from.
        clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::onServiceMessage));
    }

    private boolean onServiceMessage(Message message) {
        if (message.what == c.MSG_STATE)
            client.c(message.arg1);
        else if (message.what == c.MSG_PROGRESS)
            client.a((b_2) message.obj);
        // Every message counts as handled, including types other than the two forwarded, which are
        // dropped.
        return true;
    }

    /**
     * True when the main expansion file is in place with the configured size.
     */
    public boolean expansionFilesDelivered() {
        String fileName = e.f(activity, true, FriendsApplication.getConfig().getMainExpansionVersion());
        return e.a(activity, fileName, FriendsApplication.getConfig().getMainExpansionFileSize(), false);
    }

    /**
     * Starts the downloader service when the files are missing. True when a download started.
     */
    public boolean startDownloadIfRequired() {
        if (expansionFilesDelivered())
            return false;
        try {
            // activity.getIntent() is the intent that started the screen; a NO_DOWNLOAD_REQUIRED
            // result maps to false as well.
            return c.d(activity, activity.getIntent(), ExpansionDownloaderService.class) != c.NO_DOWNLOAD_REQUIRED;
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("", ex);
            return false;
        }
    }

    public void connect() {
        // bindService returns false when binding fails, leaving bound false so a later connect
        // tries again.
        if (!bound)
            bound = activity.bindService(new Intent(activity, ExpansionDownloaderService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        if (bound)
            activity.unbindService(this);
        // bound is cleared even without an unbind, so disconnect can be called twice or before
        // connect.
        bound = false;
    }

    /**
     * Registers the client with the service, which then sends it its states and progress.
     */
    public void onServiceConnected(Messenger service) {
        Message message = Message.obtain(null, c.MSG_REGISTER_CLIENT);
        message.replyTo = clientMessenger;
        try {
            service.send(message);
        } catch (RemoteException ex) {
            logger.error("", ex);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.b(new Messenger(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

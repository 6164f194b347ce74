package com.google.android.vending.expansion.downloader.h;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the downloader library's service. A start asks the licence server for the files to
 * download, with the subclass's licence key u() and salt v(); the licence server is a stand-in that
 * always refuses, so the download ends in STATE_FAILED_UNLICENSED. Without a network the service
 * waits and sets an alarm for the subclass's receiver r(), which starts it again. Clients that
 * register (see c) get each state.
 */
public abstract class e extends Service {

    private static final long RETRY_MILLIS = 60_000;

    private final List<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::onClientMessage));
    private int state = IDownloaderClient.STATE_IDLE;

    /** The app's licence key. */
    public abstract String u();

    /** The salt of the licence answer's cache. */
    public abstract byte[] v();

    /** The class name of the receiver that the service's alarms go to. */
    public abstract String r();

    private boolean onClientMessage(Message message) {
        if (message.what == c.MSG_REGISTER_CLIENT) {
            clients.add(message.replyTo);
            sendState(message.replyTo);
        }
        return true;
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, c.MSG_STATE, state, 0));
        } catch (RemoteException ex) {
            clients.remove(client);
        }
    }

    private void setState(int newState) {
        state = newState;
        for (Messenger client : new ArrayList<>(clients))
            sendState(client);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Intent alarm = new Intent().setComponent(new ComponentName(this, r()));
            PendingIntent retry = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_MILLIS, retry);
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            return START_NOT_STICKY;
        }
        setState(IDownloaderClient.STATE_CONNECTING);
        setState(LicenceServer.isLicensed(getPackageName(), u(), v()) ? IDownloaderClient.STATE_FETCHING_URL : IDownloaderClient.STATE_FAILED_UNLICENSED);
        // No MSG_PROGRESS is ever sent, since no download starts; the library's service reports
        // progress while it downloads.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Stand-in for the licence server: it refuses every app.
     */
    private static final class LicenceServer {
        static boolean isLicensed(String packageName, String licenceKey, byte[] salt) {
            return false;
        }
    }
}

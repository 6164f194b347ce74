package com.microsoft.appcenter.crashes;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.microsoft.appcenter.crashes.f.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

/**
 * Stand-in for the crash SDK's crash service. An uncaught exception is recorded in the app's
 * files (crashes/); the next start reports it as the last session's crash and sends it, through
 * the listener, to a local replacement of the crash server: the folder crash-server/ in the app's
 * files, one folder a report. Sending waits while there is no network.
 */
public final class Crashes {

    /**
     * An answer of the SDK, handed to the consumer.
     */
    public static final class Result<T> {
        private final T value;

        Result(T value) {
            this.value = value;
        }

        public void a(Consumer<T> consumer) {
            consumer.accept(value);
        }
    }

    private static final long NETWORK_RETRY_MILLIS = 1000;
    private static Handler main;
    private static Application application;
    private static b_2 listener;
    private static a_2 lastSessionCrash;
    private static boolean recording;

    private Crashes() {}

    public static void g0(b_2 crashesListener) {
        listener = crashesListener;
    }

    /**
     * Starts the service: the crashes recorded before are the last session's, and are sent. A new
     * start drops the sends of the one before.
     */
    public static void start(Application app) {
        application = app;
        if (main != null)
            main.removeCallbacksAndMessages(null);
        main = new Handler(Looper.getMainLooper());
        lastSessionCrash = null;
        File[] recorded = folder("crashes").listFiles();
        Arrays.sort(recorded);
        for (File file : recorded) {
            String id = file.getName();
            try {
                a_2 report = new a_2(id, new Date(file.lastModified()), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                lastSessionCrash = report;
                main.post(() -> process(report));
            } catch (IOException e) {
                Log.e("Crashes", "Cannot read " + file, e);
            }
        }
        if (!recording) {
            recording = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                record(error);
                if (previous != null)
                    previous.uncaughtException(thread, error);
            });
        }
    }

    /** Whether the last session crashed. */
    public static Result<Boolean> P() {
        return new Result<>(lastSessionCrash != null);
    }

    /** The last session's crash report, or null. */
    public static Result<a_2> L() {
        return new Result<>(lastSessionCrash);
    }

    /** The folder for native crash dumps. */
    public static Result<String> M() {
        return new Result<>(folder("minidump").getAbsolutePath());
    }

    private static File folder(String name) {
        File folder = new File(application.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    private static void record(Throwable error) {
        File file = new File(folder("crashes"), System.currentTimeMillis() + ".txt");
        write(file, Log.getStackTraceString(error).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private static boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static void process(a_2 report) {
        if (listener.b(report))
            send(report, listener.c(report));
        else
            new File(folder("crashes"), report.id).delete();
    }

    private static void send(a_2 report, Iterable<com.microsoft.appcenter.crashes.e.a.b_2> attachments) {
        if (!isOnline()) {
            main.postDelayed(() -> send(report, attachments), NETWORK_RETRY_MILLIS);
            return;
        }
        listener.e(report);
        File sent = new File(folder("crash-server"), report.id);
        try {
            if (!sent.mkdirs())
                throw new IOException("The crash server refused report " + report.id);
            String header = "appSecret: " + b.d.a.b_2.getAppSecret() + "\nuserId: " + b.d.a.b_2.getUserId() + "\ntime: " + report.a() + "\n\n";
            write(new File(sent, "report.txt"), (header + report.stackTrace).getBytes(StandardCharsets.UTF_8));
            for (com.microsoft.appcenter.crashes.e.a.b_2 attachment : attachments)
                write(new File(sent, attachment.fileName), attachment.data);
        } catch (IOException | IllegalStateException e) {
            listener.d(report, e);
            return;
        }
        new File(folder("crashes"), report.id).delete();
        listener.f(report);
    }
}

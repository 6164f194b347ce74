/*
 * Logs each message twice: to logcat under the caller's class name, and appended as one line to
 * LogJava.txt in the game data folder. All loggers share one file, written under a lock.
 */
package com.ralverex.logging;

import android.util.Log;

import com.ralverex.FriendsApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's Java log: logcat, and LogJava.txt in the game data folder.
 */
public final class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger forClass(Class<?> type) {
        return new Logger(type.getSimpleName());
    }

    public static Logger getLogger(Class<?> type) {
        return forClass(type);
    }

    public void info(String message) {
        Log.i(tag, message);
        write("I", tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    public void error(String message, Throwable error) {
        Log.e(tag, message, error);
        // The stack trace follows on the next line, so an empty message gives a line holding just
        // the prefix.
        write("E", tag, message + "\n" + Log.getStackTraceString(error));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    private static synchronized void write(String level, String tag, String message) {
        // Before the application exists the file line is skipped; logcat still gets the message.
        if (FriendsApplication.getInstance() == null)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(FriendsApplication.getRootPath(), "LogJava.txt"), true)) {
            // Lines end with CR LF; info("No rewarded video available") from VideoRewardAdListener
            // becomes the time, then "I/VideoRewardAdListener: No rewarded video available".
            writer.write(time + " " + level + "/" + tag + ": " + message + "\r\n");
        } catch (IOException e) {
            Log.e("Logger", "Cannot write LogJava.txt", e);
        }
    }
}

/*
 * Loads the key-value settings from the raw settings resource once, when the application starts,
 * and keeps the application and its settings in static fields so code without a Context can reach
 * them. Every static getter depends on onCreate having run: before that, instance and settings are
 * null and the getters that use them throw. Settings reads each value on demand from the loaded
 * Properties; getSettings and getConfig give the same object, as getRootPath and
 * getExternalDataPath give the same folder.
 */
package com.ralverex;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's application: its settings (res/raw/settings.properties) and its folders.
 */
public class FriendsApplication extends Application {

    private static FriendsApplication instance;
    private static Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A missing or unreadable settings resource throws from here, so the application fails at
        // start rather than later.
        settings = new Settings(getResources());
    }

    public static FriendsApplication getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static Settings getConfig() {
        return settings;
    }

    public static boolean isAmazon() {
        // The constant is on the left, so a missing store key gives false instead of throwing; the
        // match is case-sensitive.
        return "amazon".equals(settings.values.getProperty("store"));
    }

    public static boolean isReleaseBuild() {
        return settings.flag("releaseBuild");
    }

    /**
     * The game data folder: Log.txt, LogJava.txt and Saves/.
     */
    public static String getRootPath() {
        return instance.getFilesDir().getAbsolutePath();
    }

    public static String getExternalDataPath() {
        return getRootPath();
    }

    /**
     * The game's folder in shared external storage, or null when no storage is mounted.
     */
    public static File getExternalDir(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        // The path is only built, not created, so the folder may not exist yet.
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName());
    }

    public static final class Settings {
        private final Properties values = new Properties();

        private Settings(Resources resources) {
            try (InputStream in = resources.openRawResource(R.raw.settings)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the settings", e);
            }
        }

        private boolean flag(String name) {
            // parseBoolean gives true only for "true" in any case; a missing key or a value like
            // "yes" gives false.
            return Boolean.parseBoolean(values.getProperty(name));
        }

        public boolean isDebug() {
            return flag("debug");
        }

        public boolean usesExpansionFiles() {
            return flag("usesExpansionFiles");
        }

        public int getMainExpansionVersion() {
            // A missing key reaches parseInt as null and throws NumberFormatException, as does a
            // non-numeric value; the same holds for the file size below.
            return Integer.parseInt(values.getProperty("mainExpansionVersion"));
        }

        public long getMainExpansionFileSize() {
            return Long.parseLong(values.getProperty("mainExpansionFileSize"));
        }

        public String getBigFishAppId() {
            return values.getProperty("bigFishAppId");
        }

        public String getAppCenterSecret() {
            return values.getProperty("appCenterSecret");
        }

        public String getPublicKey() {
            return values.getProperty("publicKey");
        }

        public String getLicenseKey() {
            return values.getProperty("licenseKey");
        }
    }
}

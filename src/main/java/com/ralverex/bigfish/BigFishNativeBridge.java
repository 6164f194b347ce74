/*
 * Static entry points between Java and the native game: Java-callable helpers that reach the
 * current purchase layer, and native methods implemented in the game library, which must be loaded
 * before any of them is called.
 */
package com.ralverex.bigfish;

import com.ralverex.PlatformHelper;
import com.ralverex.bigfishreplacer.FeedbackHelper;

/**
 * The Java side's link to the game's native code.
 */
public final class BigFishNativeBridge {

    private BigFishNativeBridge() {}

    public static PlatformHelper getPlatform() {
        // Throws NullPointerException when no purchase layer has been constructed yet;
        // IsInternetConnectionPresent guards against that case.
        return BigFishBaseActivity.getInstance().getPlatformHelper();
    }

    /**
     * Asks the platform helper. Before the game screen has made one (the crash check of the
     * expansion file screen), a plain FeedbackHelper answers.
     */
    public static boolean IsInternetConnectionPresent() {
        BigFishBaseActivity game = BigFishBaseActivity.getInstance();
        // Each call made without a purchase layer builds a fresh FeedbackHelper.
        return (game != null ? game.getPlatformHelper() : new FeedbackHelper()).isInternetAvailable();
    }

    public static void pause() {
        setPaused(true);
    }

    public static native boolean nativeIsPurchased();

    public static native boolean nativeIsPaused();

    /**
     * The last message that notifyPurchaseFailed or notifyPurchaseSucceeded handed over.
     */
    public static native String nativeLastNotification();

    public static native void notifyPurchaseFailed(String message);

    public static native void notifyPurchaseSucceeded(String message);

    public static native void setPurchaseInProgress(boolean inProgress);

    public static native void setPaused(boolean paused);

    public static native void showPurchaseProgress(boolean visible);
}

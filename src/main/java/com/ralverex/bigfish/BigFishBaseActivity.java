/*
 * Bridges a screen's lifecycle to two collaborators a subclass supplies: the platform helper and
 * the purchase controller. The controller exists only after onCreate, so every other forwarded
 * call requires onCreate to have run first. The constructor publishes itself in a static field
 * that the native bridge reads, so the most recently constructed layer is the one the game talks
 * to.
 */
package com.ralverex.bigfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ads.RewardedVideoAds;

import com.ralverex.CrashManagerListener;
import com.ralverex.PlatformHelper;
import com.ralverex.logging.Logger;

/**
 * The game screen's purchase layer: makes the platform helper and the purchase handler and hands
 * the screen's lifecycle on to them. The game reaches both through the one instance.
 */
public abstract class BigFishBaseActivity implements CrashManagerListener {

    /**
     * Asks the ad service for a new rewarded video.
     */
    public static class VideoRewardAdListener {
        private final Logger logger = Logger.forClass(VideoRewardAdListener.class);

        public void reload() {
            // load reports whether a video could be requested; a false result is only logged, with
            // no retry.
            if (!RewardedVideoAds.load())
                logger.info("No rewarded video available");
        }
    }

    private static BigFishBaseActivity instance;

    protected final Activity activity;
    private final VideoRewardAdListener videoRewardAdListener = new VideoRewardAdListener();
    private PurchaseController purchaseController;

    protected BigFishBaseActivity(Activity activity) {
        this.activity = activity;
        // Set before the subclass constructor body runs, so getInstance can return an object whose
        // subclass fields are not yet assigned.
        instance = this;
    }

    public static BigFishBaseActivity getInstance() {
        return instance;
    }

    protected abstract PurchaseController createPurchaseController();

    public abstract PlatformHelper getPlatformHelper();

    public PurchaseController getPurchaseController() {
        return purchaseController;
    }

    public VideoRewardAdListener getVideoRewardAdListener() {
        return videoRewardAdListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is fetched before createPurchaseController and the result is dropped, so only
        // whatever that call does matters here.
        getPlatformHelper();
        purchaseController = createPurchaseController();
        purchaseController.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Start goes to the helper only; the controller has no onStart.
        getPlatformHelper().onStart();
    }

    @Override
    public void onResume() {
        getPlatformHelper().onResume();
        purchaseController.onResume();
    }

    @Override
    public void onPause() {
        getPlatformHelper().onPause();
        purchaseController.onPause();
    }

    @Override
    public void onStop() {
        getPlatformHelper().onStop();
        purchaseController.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        purchaseController.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        purchaseController.onDestroy();
    }
}

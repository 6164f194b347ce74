/*
 * Implemented through PlatformHelper, which BigFishNativeBridge.getPlatform() returns from the
 * current purchase layer; BigFishBaseActivity forwards the screen's onStart, onResume, onPause and
 * onStop here, and never a create or destroy call.
 */
package com.ralverex.bigfish;

/**
 * The platform services that the game calls: feedback mail, saves, alerts, links and events.
 */
public interface PlatformServices {
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void setPendingSend(boolean pendingSend);

    void sendEmail(String to, String subject, String text);

    boolean isEmailClientAvailable();

    String exportImportSaveFiles(boolean exportFromInternal, boolean importToInternal, boolean overrideExists);

    String requestStoragePermission();

    String getExternalDirPath();

    boolean checkConnection(boolean showAlert);

    boolean isInternetAvailable();

    void showAlert(int messageId, int titleId);

    void runOnUiThread(Runnable run);

    void openTermsOfUse();

    void openPrivacyPolicy();

    void openDeveloperPage();

    /**
     * countConsumed is a String, not a number; any conversion is left to the implementation.
     */
    void reportEvent(String consumableName, String countConsumed, boolean fullVersion);

    void reportVideoAdState(VideoAdState videoAdState);

    void reportVideoAdStateForLevel(VideoAdState videoAdState, String level);

    void reloadRewardedVideo();

    boolean isAdsEnabled();

    boolean isCloudSyncEnabled();
}

/*
 * BigFishBaseActivity creates one in its onCreate and calls onCreate on it at once, then forwards
 * resume, pause, stop, activity results and destroy; start is never forwarded.
 */
package com.ralverex.bigfish;

import android.content.Intent;
import android.os.Bundle;

/**
 * The purchase handler that the game drives: buy, restore, and the screen's lifecycle.
 */
public interface PurchaseController {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void startPurchase();

    void restorePurchase(boolean retry);
}

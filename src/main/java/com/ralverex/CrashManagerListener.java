/*
 * Screens forward their lifecycle calls here; CocosActivityBase calls each listener after its own
 * super call, in adding order.
 */
package com.ralverex;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives a screen's lifecycle calls.
 */
public interface CrashManagerListener {
    void onCreate(Bundle extras);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

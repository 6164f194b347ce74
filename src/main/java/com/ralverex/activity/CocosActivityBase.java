/*
 * Base for the engine screens: a subclass supplies its lifecycle listeners and a start-up step,
 * and the base forwards every lifecycle call to those listeners after the engine's own handling.
 * onCreate fixes the order: engine set-up, then listener registration, then the optional game
 * view, then the listeners' onCreate, and last a posted initialize.
 */
package com.ralverex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralverex.CrashManagerListener;
import com.ralverex.FriendsApplication;
import com.ralverex.ViewList;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A game screen: hands its lifecycle calls on to the listeners that addListeners gives, and runs
 * initialize once the screen is up.
 */
public abstract class CocosActivityBase extends Cocos2dxActivity {

    /**
     * Whether the engine's game view is set up. addListeners may turn it off.
     */
    protected boolean cocosEnabled = true;

    /**
     * Filled once in onCreate by addListeners; every later call walks it in insertion order.
     */
    private final ViewList listeners = new ViewList();

    protected abstract void addListeners(ViewList viewList);

    protected abstract void initialize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addListeners runs before the cocosEnabled check, so a subclass can switch the game view
        // off from there.
        addListeners(listeners);
        if (cocosEnabled)
            showGameView();
        for (CrashManagerListener listener : listeners)
            listener.onCreate(savedInstanceState);

        // Runs after the first onResume. An instance that finished in onCreate starts nothing.
        new Handler().post(() -> {
            if (!isFinishing())
                initialize();
        });
    }

    @Override
    protected void onStart() {
        // Each lifecycle method calls super first, so listeners see the screen already in its new
        // state.
        super.onStart();
        for (CrashManagerListener listener : listeners)
            listener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CrashManagerListener listener : listeners)
            listener.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CrashManagerListener listener : listeners)
            listener.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (CrashManagerListener listener : listeners)
            listener.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (CrashManagerListener listener : listeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts this screen anew.
     */
    public void restart() {
        // The new instance is of the runtime class, so a subclass restarts as itself and runs its
        // own addListeners and initialize again.
        startActivity(new Intent(this, getClass()));
        finish();
    }

    protected boolean isDebugMode() {
        return FriendsApplication.getSettings().isDebug();
    }
}

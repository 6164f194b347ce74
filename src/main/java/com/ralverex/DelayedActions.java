/*
 * Ends a screen by opening GameActivity in its place, either on a handler after a delay or at once
 * on the calling thread.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.ralverex.activity.GameActivity;

/**
 * The step after the expansion file screen: the game screen.
 */
public final class DelayedActions {

    private DelayedActions() {}

    /**
     * Starts the game screen and finishes the given one, after the delay on the handler, or at
     * once when the handler is null.
     */
    public static void startDelayed(Activity activity, Handler handler, int delay) {
        Runnable next = () -> {
            activity.startActivity(new Intent(activity, GameActivity.class));
            activity.finish();
        };
        // The delay is in milliseconds; with a null handler the switch happens synchronously,
        // before startDelayed returns.
        if (handler == null)
            next.run();
        else
            handler.postDelayed(next, delay);
    }
}

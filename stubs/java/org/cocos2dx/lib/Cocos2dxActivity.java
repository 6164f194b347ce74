package org.cocos2dx.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x engine's activity: no renderer. It loads the game's native library
 * (the stand-in in stubs/native), keeps the current activity, asks for the storage permission,
 * and shows a plain placeholder where the game view would be.
 */
public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("game");
    }

    /**
     * Answers a storage permission request.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private static final int STORAGE_PERMISSION_REQUEST = 1;
    private static Cocos2dxActivity current;
    private PermissionCallback permissionCallback;

    /**
     * The current activity.
     */
    public static Cocos2dxActivity E() {
        return current;
    }

    /**
     * Makes the activity the current one.
     */
    public static void V(Cocos2dxActivity activity) {
        current = activity;
    }

    /**
     * The activity's permission requests.
     */
    public Cocos2dxActivity I() {
        return this;
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is granted. Otherwise requests it and later hands the
     * answer to the callback, if any.
     */
    public boolean h(PermissionCallback callback) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        permissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (requestCode == STORAGE_PERMISSION_REQUEST && callback != null)
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The game view's placeholder: a plain dark green view.
     */
    protected void showGameView() {
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(0, 96, 48));
        setContentView(gameView);
    }
}

package org.cocos2dx.lib;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Cocos2d-x engine's helper: opens a link in the app that views it.
 */
public final class Cocos2dxHelper {

    private Cocos2dxHelper() {}

    /**
     * False when no app can open the link.
     */
    public static boolean openURL(String url) {
        try {
            Cocos2dxActivity.E().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Plugs a PurchaseActivity in as the screen's single listener; initialize has no work.
 */
package com.ralverex.activity;

import com.ralverex.ViewList;
import com.ralverex.bigfishreplacer.PurchaseActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen: the engine's view with the purchase layer and the platform services.
 */
public class GameActivity extends CocosActivityBase {

    private PurchaseActivity purchaseActivity;

    @Override
    protected void addListeners(ViewList viewList) {
        Cocos2dxActivity.V(this);
        purchaseActivity = new PurchaseActivity(this);
        viewList.add(purchaseActivity);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void onDestroy() {
        // onDestroy is not part of CrashManagerListener, so it is passed to the purchase layer by
        // hand, before super.onDestroy runs.
        purchaseActivity.onDestroy();
        super.onDestroy();
    }
}

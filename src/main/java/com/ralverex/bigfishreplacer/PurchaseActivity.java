/*
 * Sets up the purchase SDK once per process and picks the purchase and platform helper classes at
 * run time, by class name through ClassFactory, choosing the Amazon or the other variant. Once one
 * initSdk call has completed, later calls return at once. Each instance creates its platform
 * helper on first request and then reuses it.
 */
package com.ralverex.bigfishreplacer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import b.b.a.b_2;
import b.b.a.f;

import com.ralverex.FriendsApplication;
import com.ralverex.PlatformHelper;
import com.ralverex.bigfish.BigFishBaseActivity;
import com.ralverex.bigfish.PurchaseController;
import com.ralverex.helpers.ClassFactory;

public class PurchaseActivity extends BigFishBaseActivity {

    private static boolean sdkInitialized;

    public PurchaseActivity(Activity activity) {
        super(activity);
    }

    public static void initSdk(Context context) {
        // The flag is static and set only after the builder call returns, so an exception from
        // a(context, appId) leaves it false and a later call runs the builder again.
        if (sdkInitialized)
            return;

        String appId = FriendsApplication.getConfig().getBigFishAppId();

        new b_2.a_2()
                .b(false)
                .c(true)
                .d(f.d)
                .a(context, appId);

        sdkInitialized = true;
    }

    private PlatformHelper platformHelper;

    @Override
    protected PurchaseController createPurchaseController() {
        // The controller class is picked by name at run time. A class renamed or moved out of
        // com.ralverex.bigfishreplacer fails only when this runs, not at compile time.
        String className =
                FriendsApplication.isAmazon()? "AmazonPurchaseController": "PurchaseController";
        return (PurchaseController) ClassFactory.createInstance("com.ralverex.bigfishreplacer." + className);
    }

    @Override
    public PlatformHelper getPlatformHelper() {
        // The helper is cached in the field, so isAmazon() is read only on the first call for this
        // instance.
        if (platformHelper != null)
            return platformHelper;

        String className =
                (FriendsApplication.isAmazon())? "AmazonPlatformHelper": "GooglePlatformHelper";
        return platformHelper = (PlatformHelper) ClassFactory.createInstance("com.ralverex.helpers." + className);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

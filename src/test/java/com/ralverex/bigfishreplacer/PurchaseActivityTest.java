/*
 * Checks, under Robolectric, the purchase layer that a game activity builds, working against a
 * billing client whose behaviour the tests set through its static fields. setUp resets those
 * fields and the recorded analytics before every test, because both are static and would otherwise
 * leak from one test into the next. Results are read back from what the native bridge last
 * recorded and from the last analytics event. settings gives tests write access to the live
 * application settings, which choose between the Google and Amazon layers and hold the app id that
 * SDK setup needs.
 */
package com.ralverex.bigfishreplacer;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import app.analytics.metrics.Analytics;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ralverex.FriendsApplication;
import com.ralverex.activity.GameActivity;
import com.ralverex.bigfish.BigFishBaseActivity;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.bigfish.PurchaseController;
import com.ralverex.helpers.AmazonPlatformHelper;
import com.ralverex.helpers.GooglePlatformHelper;
import com.ralverex.helpers.PurchaseVerifier;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private final FriendsApplication app = FriendsApplication.getInstance();
    /**
     * The unlock product id is the package name with .ceunlock appended; owned purchases with any
     * other id count as wrong.
     */
    private final String unlock = app.getPackageName() + ".ceunlock";

    @Before
    public void setUp() {
        BillingClient.setupResponse = BillingClient.BillingResponseCode.OK;
        BillingClient.unknownProducts.clear();
        BillingClient.ownedPurchases.clear();
        Analytics.getEvents().clear();
    }

    static Properties settings() throws ReflectiveOperationException {
        // The Properties are reached by reflection on the private values field, so changes made
        // here go straight into the settings the app reads and are not a copy.
        Field values = FriendsApplication.Settings.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Properties) values.get(FriendsApplication.getSettings());
    }

    private static PurchaseController startGame() {
        return startGame(Robolectric.buildActivity(GameActivity.class));
    }

    private static PurchaseController startGame(ActivityController<GameActivity> game) {
        game.setup();
        // The controller comes from the activity instance that setup just created, so every call
        // returns the controller of the newest game screen.
        return BigFishBaseActivity.getInstance().getPurchaseController();
    }

    private static Purchase purchase(String productId, String json) throws Exception {
        // json is appended inside the object, so a non-empty value must begin with a comma; every
        // purchase built here has state 1 and token t.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":1,\"purchaseToken\":\"t\"" + json + "}", "c2ln");
    }

    private static String lastEvent() {
        List<String> events = Analytics.getEvents();
        return events.get(events.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameScreenMakesTheGoogleLayerWhoseStartRestoreRevokesAMissingUnlock() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class);
        // Marking the game as purchased before setup shows that the restore run at startup,
        // finding no owned purchase, takes the unlock back again.
        BigFishNativeBridge.notifyPurchaseSucceeded("BFG_PURCHASE_COMPLETE");
        assertTrue(BigFishNativeBridge.nativeIsPurchased());
        PurchaseController controller = startGame(game);
        assertTrue(controller instanceof com.ralverex.bigfishreplacer.PurchaseController);
        assertTrue(BigFishNativeBridge.getPlatform() instanceof GooglePlatformHelper);
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
        assertEquals("ACTION_REVOKE_PURCHASE", BigFishNativeBridge.nativeLastNotification());
        assertTrue(Analytics.getEvents().isEmpty());
    }

    @Test
    public void purchaseReachesTheStoreAndEndsUnpaid() {
        PurchaseController controller = startGame();
        BigFishNativeBridge.notifyPurchaseFailed("none yet");
        controller.startPurchase();
        idle();
        // Starting a purchase clears the last notification, and nothing new is reported or
        // recorded afterwards.
        assertEquals("", BigFishNativeBridge.nativeLastNotification());
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
        assertTrue(Analytics.getEvents().isEmpty());
    }

    @Test
    public void ownedPurchaseIsRefusedByTheSignatureCheck() throws Exception {
        Purchase owned = purchase(unlock, "");
        BillingClient.ownedPurchases.add(owned);
        // The owned purchase's signature doesn't match the store key, so it fails validation,
        // stays unacknowledged and unlocks nothing.
        startGame().restorePurchase(true);
        assertEquals("BFG_PURCHASE_ERROR_VALIDATION", BigFishNativeBridge.nativeLastNotification());
        assertEquals("BFG_PURCHASE_ERROR_VALIDATION{param1=OK }", lastEvent());
        assertFalse(owned.isAcknowledged());
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
    }

    @Test
    public void verifierAcceptsOnlyTheStoreSignature() throws Exception {
        // A fresh RSA key pair signs the purchase JSON with SHA1withRSA; the Base64 signature and
        // public key are then handed to the verifier the same way the store's would be.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        Purchase unsigned = purchase(unlock, "");
        signer.update(unsigned.getOriginalJson().getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        assertTrue(PurchaseVerifier.verify(new Purchase(unsigned.getOriginalJson(), signature), publicKey));
        // The same signature over different JSON fails, because the signature covers the exact
        // JSON bytes.
        assertFalse(PurchaseVerifier.verify(new Purchase(purchase("other", "").getOriginalJson(), signature), publicKey));
        assertFalse(PurchaseVerifier.verify(new Purchase(unsigned.getOriginalJson(), signature), ""));
    }

    @Test
    public void storeFailuresReachTheNativeSideWithTheirCodes() throws Exception {
        PurchaseController controller = startGame();
        BillingClient.ownedPurchases.add(purchase("other", ""));
        controller.restorePurchase(true);
        // A valid-looking purchase of another product gives the $Wrong purchase notification.
        assertEquals("$Wrong purchase", BigFishNativeBridge.nativeLastNotification());

        controller.onDestroy();
        controller.startPurchase();
        ((com.ralverex.bigfishreplacer.PurchaseController) controller).onBillingServiceDisconnected();
        assertEquals("BFG_PURCHASE_ERROR_CONNECTION{param1=OK onBillingServiceDisconnected}", lastEvent());
        idle();

        controller.onDestroy();
        // With setup answering BILLING_UNAVAILABLE, the purchase ends as not allowed.
        BillingClient.setupResponse = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        controller.startPurchase();
        idle();
        assertEquals("BFG_PURCHASE_ERROR_NOT_ALLOWED", BigFishNativeBridge.nativeLastNotification());

        BillingClient.setupResponse = BillingClient.BillingResponseCode.OK;
        BillingClient.unknownProducts.add(unlock);
        // A new game screen is started so that the store lookup of the unknown product id runs
        // from a fresh controller.
        controller = startGame();
        controller.startPurchase();
        idle();
        assertEquals("BFG_PURCHASE_ERROR_PRODUCT_NOT_FOUND", BigFishNativeBridge.nativeLastNotification());

        // Going offline makes startPurchase fail its own connection check before any store call,
        // so the event is recorded without idling.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.startPurchase();
        assertEquals("BFG_PURCHASE_ERROR_CONNECTION{param1=OK StartPurchase_CheckForInternetConnection}", lastEvent());
    }

    @Test
    public void amazonStoreSettingMakesTheAmazonLayer() throws Exception {
        settings().setProperty("store", "amazon");
        assertTrue(startGame() instanceof AmazonPurchaseController);
        assertTrue(BigFishNativeBridge.getPlatform() instanceof AmazonPlatformHelper);
    }

    @Test
    public void sdkIsInitialisedOnceAndTriedAgainAfterAThrow() throws Exception {
        // The private static flag is cleared so that this test sees a first initialisation no
        // matter what earlier tests ran.
        Field initialized = PurchaseActivity.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        String appId = settings().getProperty("bigFishAppId");
        // An empty app id makes initSdk throw; the real id is put back only once the throw has
        // happened.
        settings().setProperty("bigFishAppId", "");
        int before = b.b.a.b_2.getInitializations();
        try {
            PurchaseActivity.initSdk(app);
            fail();
        } catch (IllegalArgumentException expected) {
            settings().setProperty("bigFishAppId", appId);
        }
        PurchaseActivity.initSdk(app);
        PurchaseActivity.initSdk(app);
        // The count rises by exactly one over the failed call and two successful ones: the throw
        // leaves the flag unset so the next call tries again, and the call after that does
        // nothing.
        assertEquals(before + 1, b.b.a.b_2.getInitializations());
        assertEquals(appId, b.b.a.b_2.getAppId());
    }
}

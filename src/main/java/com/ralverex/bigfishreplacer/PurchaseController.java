/*
 * Drives a single in-app product through Google Play Billing. onCreate derives the product id from
 * the package name, builds the client and connects with purchaseState set to RestoreAfterInit.
 * Once setup finishes, the product details are fetched and onSkuDetailsResponse resumes whichever
 * action purchaseState names. canStartPurchase holds back a purchase or restore until the client
 * is ready and skuDetails is loaded, and that callback chain then re-enters it. Purchases from the
 * billing flow or from queryPurchases go through handlePurchase, which checks product, state and
 * signature, acknowledges if needed, and reports the outcome through the base class.
 */
package com.ralverex.bigfishreplacer;

import android.app.Application;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.helpers.PurchaseVerifier;
import com.ralverex.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PurchaseController extends PurchaseBase
        implements PurchasesUpdatedListener, BillingClientStateListener {
    private final Logger logger = Logger.forClass(PurchaseController.class);
    /**
     * Created in onCreate. Methods other than onDestroy use it without a null check, so onCreate
     * must run first.
     */
    private BillingClient billingClient;
    /**
     * Filled by the first successful details query. beginPurchase needs it, and canStartPurchase
     * starts a query while it is null.
     */
    private SkuDetails skuDetails;

    private void handlePurchase(Purchase purchase) {
        // Only the configured product is accepted. Any other sku fails the whole operation.
        if (!purchase.getSku().equals(productId)) {
            onPurchaseFailed("$Wrong purchase", 0, "HandlePurchase");
            return;
        }
        // Any state other than 1 fails; state 2 is also logged as pending.
        if (purchase.getPurchaseState() != 1) {
            if (purchase.getPurchaseState() == 2) {
                logger.warn("HandlePurchase PENDING");
            }
            onPurchaseFailed("Purchase is pending", 0, "");
        } else {
            // Verification uses the public key from the application settings. Acknowledgement is
            // requested only for unacknowledged purchases, and its callback then reports success
            // or failure.
            if (!PurchaseVerifier.verify(purchase, FriendsApplication.getSettings().getPublicKey())) {
                onPurchaseFailed("BFG_PURCHASE_ERROR_VALIDATION", 0, "");
                return;
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgeParams, (final BillingResult billingResult) -> acknowledgePurchase(billingResult));
            } else {
                onPurchaseSucceeded();
            }
        }
    }

    /**
     * Does nothing when already connected. Otherwise it shows progress, which setProgressVisible
     * does only during a purchase or restore, and starts connecting; the result arrives in
     * onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private void connectBilling() {
        if (billingClient.isReady()) {
            return;
        }
        setProgressVisible(true);
        billingClient.startConnection(this);
    }

    /**
     * Requests details for the one product id as an in-app item. The answer goes to
     * onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        setProgressVisible(true);
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), (final BillingResult billingResult, final List<SkuDetails> skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
    }

    private void acknowledgePurchase(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            onPurchaseSucceeded();
        } else {
            onPurchaseFailed("$Error while acknowledging purchase", billingResult.getResponseCode(), "");
        }
    }

    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && !list.isEmpty()) {
            // The first entry is kept and the action stored in purchaseState is replayed. Restores
            // go back through restorePurchase, which now passes canStartPurchase, and a purchase
            // calls beginPurchase directly. For example, a startPurchase before setup leaves the
            // state at Purchase, so this callback launches the billing flow.
            skuDetails = list.get(0);
            if (purchaseState == PurchaseState.RestoreAfterInit) {
                restorePurchase(false);
            } else if (purchaseState == PurchaseState.Purchase) {
                beginPurchase();
            } else if (purchaseState == PurchaseState.Restore) {
                restorePurchase(true);
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.OK && list.isEmpty()) {
            onPurchaseFailed("BFG_PURCHASE_ERROR_PRODUCT_NOT_FOUND", billingResult.getResponseCode(), "");
        } else {
            onPurchaseFailed("BFG_PURCHASE_ERROR_CONNECTION", billingResult.getResponseCode(), "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK, and ITEM_ALREADY_OWNED with a list, both handle each purchase. ITEM_ALREADY_OWNED
        // without a list switches to a restore and reads the owned items instead.
        if ((billingResult.getResponseCode() == BillingResponseCode.OK) && (list != null)) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if ((billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) && (list != null)) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // A cancel passes an empty text, so onPurchaseFailed records no analytics event for
            // it.
            onPurchaseFailed("", billingResult.getResponseCode(), "");
        } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
            onPurchaseFailed("BFG_PURCHASE_ERROR_CONNECTION", billingResult.getResponseCode(), "");
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Setting Restore first makes the results of the query count as a restore in
            // onPurchaseSucceeded and onPurchaseFailed.
            purchaseState = PurchaseState.Restore;
            queryPurchases();
        } else {
            onPurchaseFailed("", billingResult.getResponseCode(), "");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        logger.info("onBillingServiceDisconnected");
        onPurchaseFailed("BFG_PURCHASE_ERROR_CONNECTION", 0, "onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On OK the product details are fetched next. BILLING_UNAVAILABLE maps to not-allowed, and
        // any other code to a connection error.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            logger.info("OnBillingInitializeSucceeded");
            querySkuDetails();
        } else if (billingResult.getResponseCode() == BillingResponseCode.BILLING_UNAVAILABLE) {
            logger.warn("OnBillingInitializeFailed: " + billingResult.getDebugMessage());
            onPurchaseFailed("BFG_PURCHASE_ERROR_NOT_ALLOWED", billingResult.getResponseCode(), "");
        } else {
            logger.warn("OnBillingInitializeFailed: " + billingResult.getDebugMessage());
            onPurchaseFailed("BFG_PURCHASE_ERROR_CONNECTION", billingResult.getResponseCode(), "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient == null) {
            return;
        }
        billingClient.endConnection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application application = FriendsApplication.getInstance();
        // For example, the package com.example.game gives the product id
        // com.example.game.ceunlock.
        productId = application.getPackageName() + ".ceunlock";
        // enablePendingPurchases lets the flow return pending purchases, which handlePurchase
        // reports as failed.
        billingClient = BillingClient.newBuilder(application).enablePendingPurchases().setListener(this).build();

        // RestoreAfterInit makes the details callback run a restore at startup. onPurchaseFailed
        // sends an empty text in this state, so a startup with nothing owned records no failure
        // event.
        purchaseState = PurchaseState.RestoreAfterInit;
        connectBilling();
    }

    @Override
    protected String responseCodeName(int responseCode) {
        // Maps BillingResponseCode values to names for the failure event detail. For example, 7
        // becomes ITEM_ALREADY_OWNED, and an unlisted code such as 42 gives an empty name.
        switch (responseCode) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            default:
                return "";
        }

    }

    @Override
    protected void queryPurchases() {
        boolean hasPurchases = false;
        // Owned in-app items are read synchronously, and each one goes through handlePurchase.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if ((result.getResponseCode() == BillingResponseCode.OK) && (result.getPurchasesList() != null)) {
            for (Purchase purchase : result.getPurchasesList()) {
                handlePurchase(purchase);
                hasPurchases = true;
            }
        }
        // hasPurchases becomes true for any returned item, even one that handlePurchase rejects.
        // With none, the restore fails, and a revoke is signalled when the native side reports the
        // product as purchased.
        if (!hasPurchases) {
            onPurchaseFailed("BFG_PURCHASE_ERROR_RESTORE_EMPTY", 0, "QueryPurchases");
            if (BigFishNativeBridge.nativeIsPurchased()) {
                BigFishNativeBridge.notifyPurchaseFailed("ACTION_REVOKE_PURCHASE");
            }
        }
    }

    @Override
    protected boolean canStartPurchase() {
        // The base call only logs, and its result is ignored. Returning false means
        // onSkuDetailsResponse will resume the action later.
        super.canStartPurchase();
        if (!billingClient.isReady()) {
            connectBilling();
            return false;
        }
        if (skuDetails == null) {
            querySkuDetails();
            return false;
        }
        return true;
    }

    @Override
    protected void beginPurchase() {
        // skuDetails is set here, either through canStartPurchase or because onSkuDetailsResponse
        // stored it first. Only a synchronous launch failure is handled here; the outcome of a
        // launched flow arrives in onPurchasesUpdated.
        setProgressVisible(true);
        Cocos2dxActivity activity = Cocos2dxActivity.E();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        boolean failed = (billingResult.getResponseCode() != BillingResponseCode.OK);

        if (failed) {
            logger.warn("beginPurchase failed");
            onPurchaseFailed("BFG_PURCHASE_ERROR_CONNECTION", billingResult.getResponseCode(), "");
        }
    }
}

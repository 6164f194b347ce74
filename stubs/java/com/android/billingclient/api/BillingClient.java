package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Play Billing client and its store. The store knows every product it is asked
 * for and holds no owned purchase; a purchase flow ends unpaid (USER_CANCELED). Only a test's own
 * call changes the store, through setupResponse, unknownProducts and ownedPurchases. Answers come
 * through the main looper.
 */
public final class BillingClient {

    /**
     * Holds only some of the library's response codes, at the library's values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the library's build throws unless this was called and a listener was
         * set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The store's answer to a connection. */
    public static int setupResponse = BillingResponseCode.OK;
    /** Products that the store doesn't know. */
    public static final Set<String> unknownProducts = new HashSet<>();
    /** Purchases that the user owns. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private int connectedCode() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = setupResponse == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(new BillingResult(setupResponse, ready ? "" : "The store refused the connection"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (ready && !unknownProducts.contains(sku))
                details.add(new SkuDetails());
        }
        BillingResult result = new BillingResult(connectedCode(), "");
        main.post(() -> responseListener.onSkuDetailsResponse(result, details));
    }

    /**
     * Starts the purchase flow, which the user leaves without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready)
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null));
        return new BillingResult(connectedCode(), "");
    }

    /**
     * skuType is ignored: every owned purchase is returned, where the library returns only those
     * of the asked type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(connectedCode(), ""), ready ? new ArrayList<>(ownedPurchases) : null);
    }

    /**
     * Answers without a connection too, where the library gives SERVICE_DISCONNECTED when the
     * client isn't ready.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code, "");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}

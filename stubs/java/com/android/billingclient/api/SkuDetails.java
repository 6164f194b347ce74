package com.android.billingclient.api;

/**
 * Stand-in for the billing library's details of a product that the store knows.
 */
public final class SkuDetails {
    /**
     * Holds no product data, unlike the library's SkuDetails, which is built from the store's
     * JSON.
     */
    SkuDetails() {}
}

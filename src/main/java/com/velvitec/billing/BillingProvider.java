/*
 * Each operation answers through its own one-method callback, which carries the response code and
 * any result.
 */
package com.velvitec.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * In-app billing as the game uses it. Result codes are the billing library's response codes.
 */
public interface BillingProvider {

    interface SkuDetailsCallback {
        void onSkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList);
    }

    interface PurchaseCallback {
        void onPurchaseResult(int resultCode, List<Purchase> purchases);
    }

    interface QueryPurchasesCallback {
        void onQueryPurchasesResult(int resultCode, List<Purchase> purchases);
    }

    interface ConsumeCallback {
        void onConsumeResult(int resultCode, String purchaseToken);
    }

    /**
     * BillingAdapter answers this from the setup result, and isInitialized from whether the client
     * is ready, so the two can differ.
     */
    boolean isBillingSupported();

    boolean isInitialized();

    void getSkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsCallback callback);

    /**
     * The callback can fire when the flow ends, which may be long after this returns.
     */
    void purchase(String sku, String billingType, PurchaseCallback callback);

    void queryPurchases(QueryPurchasesCallback callback);

    /**
     * The callback may be null.
     */
    void consumePurchase(String purchaseToken, ConsumeCallback callback);
}

/*
 * Wraps Google Play's BillingClient for the game. It connects as soon as it is made, records the
 * setup result for isBillingSupported, and answers each request through the callback given with
 * it. A purchase takes two steps: purchase starts the flow and keeps the callback, then
 * onPurchasesUpdated, which the client calls as its listener, hands over the result and clears it.
 * Every step, from the SKU queries to consumption, is also reported through PurchaseCoolaTracking.
 */
package com.velvitec.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.raldatix.omgfortune.helper.PurchaseCoolaTracking;
import com.velvitec.utils.Logger;

import java.util.List;

/**
 * BillingProvider over Google Play's billing client. It connects when made, and reports each
 * billing step to CoolaData through PurchaseCoolaTracking.
 */
public class BillingAdapter implements BillingProvider, PurchasesUpdatedListener {
    private static final Logger logger = Logger.getLogger(BillingAdapter.class);

    /**
     * Needed again at each purchase, since the billing flow is launched from it.
     */
    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * Starts as disconnected, so isBillingSupported is false until setup finishes with OK. It goes
     * back to disconnected whenever the service drops.
     */
    private int setupResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    /**
     * Only one purchase can be pending. A second purchase before the first result replaces this
     * callback, and the first caller never hears back.
     */
    private PurchaseCallback purchaseCallback;

    public BillingAdapter(Activity activity) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                logger.debug("Billing setup finished: " + responseCode);
                setupResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                logger.debug("Billing service disconnected");
                setupResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    @Override
    public boolean isBillingSupported() {
        // Reflects the last answer from the connection listener, while isInitialized asks the
        // client directly.
        return setupResponseCode == BillingClient.BillingResponse.OK;
    }

    @Override
    public boolean isInitialized() {
        return billingClient.isReady();
    }

    @Override
    public void getSkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsCallback callback) {
        PurchaseCoolaTracking.trackSkuDetailsRequest(itemType, skuList);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // The response is tracked before the caller hears of it, with the same item type
                // and list that the request used.
                PurchaseCoolaTracking.trackSkuDetailsResponse(itemType, skuList, responseCode, skuDetailsList);
                callback.onSkuDetailsResult(responseCode, skuDetailsList);
            }
        });
    }

    /**
     * The result arrives through onPurchasesUpdated, unless the flow cannot start.
     */
    @Override
    public void purchase(String sku, String billingType, PurchaseCallback callback) {
        purchaseCallback = callback;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(billingType).build();
        // launchBillingFlow tells at once only whether the flow could start. The outcome of the
        // purchase comes later.
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode == BillingClient.BillingResponse.OK) {
            PurchaseCoolaTracking.trackBillingFlowLaunch(sku, null, billingType);
        } else {
            PurchaseCoolaTracking.trackBillingFlowError(sku, null, billingType, responseCode);
            // Cleared before the callback runs, so the failure is reported once and a stray later
            // update finds no callback.
            purchaseCallback = null;
            callback.onPurchaseResult(responseCode, null);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        PurchaseCoolaTracking.trackPurchasesUpdated(responseCode, purchases);
        // Taken and cleared before the call, so the callback may start another purchase. Updates
        // that arrive with nothing pending are tracked but delivered nowhere.
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback != null) {
            callback.onPurchaseResult(responseCode, purchases);
        }
    }

    @Override
    public void queryPurchases(QueryPurchasesCallback callback) {
        // The result is in hand before the call returns, so the callback fires on the caller's
        // thread. Only in-app items are asked for.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        callback.onQueryPurchasesResult(result.getResponseCode(), result.getPurchasesList());
    }

    @Override
    public void consumePurchase(String purchaseToken, final ConsumeCallback callback) {
        // Tracked as the end of the transaction before the consume result is known.
        // trackConsumeResult then records the outcome.
        PurchaseCoolaTracking.trackFinishTransaction(purchaseToken);
        billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                PurchaseCoolaTracking.trackConsumeResult(responseCode, purchaseToken);
                if (callback != null) {
                    callback.onConsumeResult(responseCode, purchaseToken);
                }
            }
        });
    }
}

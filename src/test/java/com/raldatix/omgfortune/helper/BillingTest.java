/*
 * Checks the game layer's in-app billing calls against a BillingClient whose store products, owned
 * purchases and next purchase result each test sets through static fields. setUp clears those
 * fields before launching the game and empties the CoolaData queue afterwards, so only events
 * logged by the test itself are inspected. Each test asserts both the JSON answer sent to the game
 * under its to_be_called name and the purchase events queued for CoolaData. coolaEvents checks the
 * session fields of every one of those events.
 */
package com.raldatix.omgfortune.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cooladata.android.CoolaDataTracker;
import com.raldatix.omgfortune.Game;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Store details of the one product the tests sell: the price appears in micros as 1990000 and
     * formatted as $1.99, with USD as the currency code.
     */
    private static final String COINS = "{\"productId\":\"coins1\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";

    @Before
    public void setUp() throws Exception {
        // The billing state is static and outlives a test, so it is reset before the game starts
        // and reads it.
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.nextPurchase = null;
        Game.launch();
        // Cleared after the launch so the queue holds only the events of the test's own calls,
        // which the fixed indexes below rely on.
        CoolaDataTracker.queue.clear();
    }

    /**
     * Builds a store purchase of coins1 from the JSON fields the billing library reads: order id,
     * product, purchase time in milliseconds and purchase token.
     */
    private static Purchase purchase(String orderId, String token, long purchaseTime) throws Exception {
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", "coins1")
                .put("purchaseTime", purchaseTime).put("purchaseToken", token).toString(), "signature");
    }

    /** The names of the events handed to CoolaData, each checked for the session fields. */
    private static List<String> coolaEvents() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : CoolaDataTracker.queue) {
            JSONObject properties = event.getJSONObject("properties");
            // Every event must carry a 36-character device id, and a launch time stamp made of
            // digits, a dot and exactly six more digits. It must also carry a session event number
            // above zero.
            assertEquals(36, properties.getString("lfgDeviceID").length());
            assertTrue(properties.getString("sessionClientLaunchTimeStamp").matches("\\d+\\.\\d{6}"));
            assertTrue(Integer.parseInt(properties.getString("SessionEventNumber")) > 0);
            names.add(event.getString("eventName"));
        }
        return names;
    }

    @Test
    public void requestForPriceListsTheStoresPrices() throws Exception {
        // With no products in the store the answer is an empty object.
        Game.call("requestForPrice", "{\"to_be_called\":\"prices\",\"productIds\":[\"coins1\"]}");
        assertEquals("{}", Game.received("prices").toString());

        BillingClient.products.add(new SkuDetails(COINS));
        // gems is not in the store and simply leaves no entry under products.
        Game.call("requestForPrice", "{\"to_be_called\":\"prices\",\"productIds\":[\"coins1\",\"gems\"]}");
        JSONObject prices = Game.received("prices");
        assertEquals("USD", prices.getString("currencyCode"));
        assertEquals("$", prices.getString("currencySymbol"));
        assertEquals("1.99", prices.getJSONObject("products").getJSONObject("coins1").getString("price"));
        assertEquals("$1.99", prices.getJSONObject("products").getJSONObject("coins1").getString("formatted"));
        assertTrue(prices.getBoolean("serviceActive"));
        // raw holds the whole answer written with single quotes, starting with the currency code.
        assertTrue(prices.getString("raw").startsWith("{'currencyCode':'USD'"));

        List<String> events = coolaEvents();
        // Indexes 0 and 1 hold the request and response of the first call, made while the store
        // had no products, so this second call's events sit at 2 and 3.
        assertEquals("purchases_android_sku_details_request", events.get(2));
        assertEquals("purchases_android_sku_details_response", events.get(3));
        JSONObject response = CoolaDataTracker.queue.get(3).getJSONObject("properties");
        // The response event logs the requested ids as a JSON array string, and each found
        // product's details as its original JSON, escaped inside a string array.
        assertEquals("[\"coins1\",\"gems\"]", response.getString("skuList"));
        assertEquals("[\"" + COINS.replace("\"", "\\\"") + "\"]", response.getString("skuDetails"));
    }

    @Test
    public void executePurchaseIsUnpaidUnlessTheStorePays() throws Exception {
        // No product details are known yet, so the purchase ends with an empty purchases list.
        Game.call("executePurchase", "{\"to_be_called\":\"bought\",\"purchaseId\":\"coins1\",\"internalOrderId\":\"order-7\"}");
        assertEquals(0, Game.received("bought").getJSONArray("purchases").length());

        BillingClient.products.add(new SkuDetails(COINS));
        // The store knows coins1 but nextPurchase is null, so the flow ends unpaid. success is
        // false and the single entry has status code 1 and an empty transaction id. No purchase
        // becomes owned.
        Game.call("executePurchase", "{\"to_be_called\":\"bought\",\"purchaseId\":\"coins1\",\"internalOrderId\":\"order-7\"}");
        JSONObject unpaid = Game.received("bought");
        assertEquals("false", unpaid.getString("success"));
        JSONObject cancelled = unpaid.getJSONArray("purchases").getJSONObject(0);
        assertEquals("1", cancelled.getString("externalStatusCode"));
        assertEquals("coins1", cancelled.getString("purchaseId"));
        assertEquals("", cancelled.getString("externalTransactionId"));
        assertEquals(0, BillingClient.owned.size());

        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.MARCH, 4, 15, 30, 0);
        // The purchase the store will deliver next, made at a set local time so its create date
        // can be compared exactly.
        BillingClient.nextPurchase = purchase("GPA.1", "tok.abc", afternoon.getTimeInMillis());
        Game.call("executePurchase", "{\"to_be_called\":\"bought\",\"purchaseId\":\"coins1\",\"internalOrderId\":\"order-7\"}");
        JSONObject paid = Game.received("bought");
        assertEquals("true", paid.getString("success"));
        JSONObject bought = paid.getJSONArray("purchases").getJSONObject(0);
        assertEquals("GPA.1", bought.getString("externalTransactionId"));
        assertEquals("tok.abc", bought.getString("receipt"));
        // payload carries back the game's internalOrderId.
        assertEquals("order-7", bought.getString("payload"));
        assertEquals("1.99", bought.getString("price"));
        assertEquals("USD", bought.getString("currency"));
        // The purchase time is formatted as year-month-day hour:minute:second in the local time
        // zone, the same zone the Calendar used to build it.
        assertEquals("2026-03-04 15:30:00", bought.getString("externalStatusCreateDate"));
        assertTrue(coolaEvents().contains("purchases_android_billing_flow_launch"));
        assertTrue(coolaEvents().contains("purchases_android_updated"));
    }

    @Test
    public void incompletePurchasesAreListedAndFinishingOneConsumesIt() throws Exception {
        BillingClient.products.add(new SkuDetails(COINS));
        // Two owned purchases of coins1; the second has an empty order id.
        BillingClient.owned.add(purchase("GPA.2", "tok.two", 1));
        BillingClient.owned.add(purchase("", "tok.three", 1));

        Game.call("requestForIncompletePurchases", "{\"to_be_called\":\"incomplete\"}");
        JSONArray owned = Game.received("incomplete").getJSONArray("purchases");
        assertEquals(2, owned.length());
        assertEquals("GPA.2", owned.getJSONObject(0).getString("externalTransactionId"));
        assertEquals("1.99", owned.getJSONObject(0).getString("price"));
        // without an order id, the token's part before the first dot stands for it
        assertEquals("tok", owned.getJSONObject(1).getString("externalTransactionId"));
        assertEquals("", owned.getJSONObject(1).getString("price"));

        // An unknown transaction id consumes nothing.
        Game.call("finishPurchaseTransaction", "{\"transactionId\":\"GPA.9\"}");
        assertEquals(2, BillingClient.owned.size());
        // Finishing GPA.2 consumes that purchase and leaves only the one with token tok.three.
        Game.call("finishPurchaseTransaction", "{\"transactionId\":\"GPA.2\"}");
        assertEquals(1, BillingClient.owned.size());
        assertEquals("tok.three", BillingClient.owned.get(0).getPurchaseToken());
        List<String> events = coolaEvents();
        assertEquals("purchases_android_consume", events.get(events.size() - 2));
        assertEquals("purchases_android_consume_result", events.get(events.size() - 1));
        // The consume result reports response code 0. The names list and the queue share indexes
        // because coolaEvents reads the queue in order.
        assertEquals(0, CoolaDataTracker.queue.get(events.size() - 1).getJSONObject("properties").getInt("responseCode"));
    }
}

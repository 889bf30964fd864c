/*
 * Builds one JSON payload for each billing step (purchases updated, billing flow launch or error,
 * SKU details request and response, and consume) and sends it as a named Coola event for the
 * current user. Every public method fills in its own keys and then hands off to trackEvent, which
 * adds the session timestamp, event number and device ID before calling CoolaTracker. Lists are
 * stored as the text of a JSON array rather than as nested arrays. A JSONException is printed, and
 * the event is still sent with whatever keys were added before the exception.
 */
package com.raldatix.omgfortune.helper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.raldatix.omgfortune.analytics.CoolaTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*** This util class implements Coola tracking of purchase events.
 */
public class PurchaseCoolaTracking
{
    /**
     * All members are static, so an instance carries no state.
     */
    public PurchaseCoolaTracking()
    {
    }

    public static void trackPurchasesUpdated(int result, List<Purchase> purchases)
    {
        JSONObject jsonToTrack = new JSONObject();
        JSONArray array = new JSONArray();
        // A null list still sends purchases, as the string "[]".
        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                // Each element is the purchase's original JSON text, so after array.toString() it
                // appears as an escaped string inside a string.
                array.put(purchase.getOriginalJson());
            }
        }
        try
        {
            jsonToTrack.put("responseCode", result);
            jsonToTrack.put("purchases", array.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_updated", jsonToTrack);
    }

    public static void trackFinishTransaction(String purchaseToken)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            // JSONObject.put with a null value removes the key, so a null token produces an event
            // with no purchaseToken.
            jsonToTrack.put("purchaseToken", purchaseToken);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_consume", jsonToTrack);
    }

    public static void trackConsumeResult(int resultCode, String purchaseToken)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            jsonToTrack.put("responseCode", resultCode);
            jsonToTrack.put("purchaseToken", purchaseToken);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_consume_result", jsonToTrack);
    }

    public static void trackBillingFlowLaunch(String skuId, ArrayList<String> oldSkus, String billingType)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            jsonToTrack.put("skuId", skuId);
            jsonToTrack.put("billingType", billingType);
            // oldSkus is left out entirely when the list is null, and an empty list gives "[]".
            // For example, ["a","b"] is stored as the string ["a","b"], not as a JSON array.
            if (oldSkus != null)
            {
                JSONArray array = new JSONArray();
                for (String sku : oldSkus)
                {
                    array.put(sku);
                }
                jsonToTrack.put("oldSkus", array.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_billing_flow_launch", jsonToTrack);
    }

    public static void trackBillingFlowError(String skuId, ArrayList<String> oldSkus, String billingType, int result)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            jsonToTrack.put("skuId", skuId);
            jsonToTrack.put("billingType", billingType);
            jsonToTrack.put("responseCode", result);
            if (oldSkus != null)
            {
                JSONArray array = new JSONArray();
                for (String sku : oldSkus)
                {
                    array.put(sku);
                }
                jsonToTrack.put("oldSkus", array.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_billing_flow_error", jsonToTrack);
    }

    public static void trackSkuDetailsRequest(String billingType, List<String> skuList)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            jsonToTrack.put("itemType", billingType);
            if (skuList != null)
            {
                JSONArray array = new JSONArray();
                for (String sku : skuList)
                {
                    array.put(sku);
                }
                jsonToTrack.put("skuList", array.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_sku_details_request", jsonToTrack);
    }
    public static void trackSkuDetailsResponse(String billingType, List<String> skuList, int result, List<SkuDetails> skuDetailsList)
    {
        JSONObject jsonToTrack = new JSONObject();
        try
        {
            jsonToTrack.put("itemType", billingType);
            jsonToTrack.put("responseCode", result);
            if (skuList != null)
            {
                JSONArray array = new JSONArray();
                for (String sku : skuList)
                {
                    array.put(sku);
                }
                jsonToTrack.put("skuList", array.toString());
            }
            if (skuDetailsList != null)
            {
                JSONArray array = new JSONArray();
                for (SkuDetails details : skuDetailsList)
                {
                    // Each entry is the SkuDetails text with its leading label removed, not a
                    // parsed object.
                    array.put(skuDetailsToString(details));
                }
                jsonToTrack.put("skuDetails", array.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trackEvent("purchases_android_sku_details_response", jsonToTrack);
    }

    private static String skuDetailsToString(SkuDetails skuDetails)
    {
        // Drops the first 12 characters, the length of "SkuDetails: ", whatever those characters
        // are. A shorter string throws StringIndexOutOfBoundsException.
        return skuDetails.toString().substring("SkuDetails: ".length());
    }

    private static void trackEvent(String eventName, JSONObject jsonData)
    {
        // The user ID goes to CoolaTracker as its own argument, separate from the JSON data.
        final String userId = OmgIdentifiers.getUserIDString();

        try {
            // Locale.US keeps a dot as the decimal separator. %8.6f gives six decimals padded to
            // at least eight characters, so 1.5 becomes "1.500000".
            jsonData.put("sessionClientLaunchTimeStamp", String.format(Locale.US, "%8.6f", OmgIdentifiers.getSessionClientLaunchTimeStamp()));
            // The event number is sent as text, like the timestamp.
            jsonData.put("SessionEventNumber", String.valueOf(OmgIdentifiers.getSessionCoolaEventNumber()));
            jsonData.put("lfgDeviceID", OmgIdentifiers.getLFGDeviceID());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // jsonData is the caller's object, which now also holds the added session keys.
        CoolaTracker.getInstance().trackEvent(eventName, userId, jsonData);
    }
}

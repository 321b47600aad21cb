// Stand-in for Google Play's in-app billing service (com.android.vending.billing.
// IInAppBillingService), which cannot be had here. Every purchase answers "user canceled" (1),
// unpaid; only a test's own setNextPurchasePaid(true) makes the next purchase answer paid (0) with
// a purchase of the requested sku. A paid sku is owned until consumed.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StoreStandIn {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean nextPurchasePaid;
    private static final Map<String, String> ownedSkuByToken = new HashMap<>();

    /** For tests only: makes the next purchase answer paid (once). */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /**
     * Buys sku for packageName; the answer is what the store hands back to the activity: extras
     * RESPONSE_CODE and, when paid, INAPP_PURCHASE_DATA (the purchase JSON).
     */
    public static synchronized Intent buy(String packageName, String sku) {
        Intent answer = new Intent();
        if (ownedSkuByToken.containsValue(sku)) {
            return answer.putExtra("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        }
        if (!nextPurchasePaid) {
            return answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        nextPurchasePaid = false;
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA.stand-in." + System.currentTimeMillis())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ownedSkuByToken.put(token, sku);
        return answer.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    /** Uses up the purchase with this token; RESULT_ITEM_NOT_OWNED when there is none. */
    public static synchronized int consume(String purchaseToken) {
        return ownedSkuByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}

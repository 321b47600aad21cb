package com.galroro.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON the store hands back.
 */
public class Purchase {
    String mSku;
    String mOrderId;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.getString("purchaseToken");
    }
    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    public String toString() { return "Purchase: " + mSku + " " + mOrderId; }
}

package com.galroro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StoreStandIn;

import org.json.JSONException;

/**
 * In-app billing helper. The store behind it is StoreStandIn (stubs/), which stands in for Google
 * Play's billing service and answers unpaid unless a test sets it; as that store cannot sign with
 * the key of base64PublicKey, purchase signatures are not checked. Setup and purchase answers
 * arrive on the main thread, the purchase one through handleActivityResult as the store's result.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public boolean mAsyncInProgress = false;

    Context mContext;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;
                mSetupDone = true;
                if (listener != null) listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * Asks the store for sku; the answer comes back through handleActivityResult(requestCode, ...).
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        if (!mSetupDone) {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up."), null);
            return;
        }
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start purchase of " + sku + " because another async operation is in progress.");
        }
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final Intent answer = StoreStandIn.buy(act.getPackageName(), sku);
        final int resultCode = answer.hasExtra("INAPP_PURCHASE_DATA") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, answer);
            }
        });
    }

    /**
     * Returns true when the result belongs to the purchase in progress, which is then finished.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : IABHELPER_USER_CANCELLED, null), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        return true;
    }

    public void consume(Purchase p) {
        checkNotDisposed();
        int response = StoreStandIn.consume(p.getToken());
        if (response != 0) Log.w(TAG, "Error consuming " + p.getSku() + ": " + getResponseDesc(response));
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
        mAsyncInProgress = false;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * "code:description" for the store's response codes 0..8 and this helper's own negative codes.
     */
    public static String getResponseDesc(int code) {
        String[] store = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < store.length) return store[code];
        switch (code) {
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
            default: return code + ":Unknown IAB Helper Error";
        }
    }
}

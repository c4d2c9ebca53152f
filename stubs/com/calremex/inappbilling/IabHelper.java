// Stands in for the billing service and its helper. No store can be reached here, so it answers unpaid:
// setup succeeds, the user owns nothing, and a purchase flow never completes. Only a test's own
// putTestPurchase call puts a purchase in it. It makes and checks no key.
package com.calremex.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;
    private String mAsyncOperation;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Test only: the user owns this purchase from now on. No app code calls it. */
    public static void putTestPurchase(Purchase purchase) {
        synchronized (sOwned) {
            sOwned.put(purchase.getSku(), purchase);
        }
    }

    /** Test only: the user owns nothing. */
    public static void clearTestPurchases() {
        synchronized (sOwned) {
            sOwned.clear();
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Binds no service and always reports success, whereas the sample's IabHelper binds the
     * billing service and can report it unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }
        });
    }

    /**
     * querySkuDetails and moreSkus are ignored, whereas the sample's helper uses them to fetch SKU
     * details from the store.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        begin("queryInventory");
        final Inventory inv;
        synchronized (sOwned) {
            inv = new Inventory(sOwned);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), inv);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Ignores every argument but the listener and opens no purchase screen, whereas the sample's
     * helper starts one through the activity.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        begin("launchPurchaseFlow");
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Purchase not completed: no billing service"), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        begin("consume");
        final boolean owned;
        synchronized (sOwned) {
            owned = sOwned.remove(purchase.getSku()) != null;
        }
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Only stops callbacks that are still queued, whereas the sample's helper also unbinds the
     * billing service.
     */
    public void dispose() {
        mDisposed = true;
    }

    private void begin(String operation) {
        if (mAsyncOperation != null) {
            throw new IllegalStateException(operation + " started while " + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    flagEndAsync();
                    callback.run();
                }
            }
        });
    }
}

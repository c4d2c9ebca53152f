// Stands in for the billing service: the purchases the user owns, by SKU.
package com.calremex.inappbilling;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> purchases) {
        mPurchases = new HashMap<String, Purchase>(purchases);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}

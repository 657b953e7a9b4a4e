package com.lanlalix.sdk.module.billing.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns and has not consumed, as the billing service lists them.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<>();

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}

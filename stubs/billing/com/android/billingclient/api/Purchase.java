/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A snapshot of one purchase as the store holds it. Only the store (and test code in this
 * package) creates purchases.
 */
public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;
    private final boolean autoRenewing;

    Purchase(String orderId, String purchaseToken, List<String> products, long purchaseTime,
             int purchaseState, boolean acknowledged, boolean autoRenewing) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.products = Collections.unmodifiableList(products);
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    Purchase acknowledgedCopy() {
        return new Purchase(orderId, purchaseToken, products, purchaseTime, purchaseState, true, autoRenewing);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}

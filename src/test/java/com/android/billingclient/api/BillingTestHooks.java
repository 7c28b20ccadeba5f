/*
 * Gives tests direct access to static state in BillingClient's package. Tests can seed owned
 * purchases, make every billing flow launched later complete with a chosen purchase state, and
 * read the offer token of the last flow launched. reset puts all four fields back to their
 * starting values, and SavedHeliumState.restore calls it after each test so no purchase or payment
 * setting carries over.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test-only access to the billing stand-in's store: owned purchases and paying billing flows. */
public final class BillingTestHooks {
    private BillingTestHooks() {
    }

    /**
     * The token is "token-" followed by the order id, so order "o1" gets token "token-o1". The
     * subscription flag is true only when the catalogue lists the product as SUBS.
     */
    public static Purchase purchase(String productId, String orderId, long purchaseTime, int state) {
        boolean subs = BillingClient.ProductType.SUBS.equals(BillingClient.catalogue().get(productId).getProductType());
        return new Purchase(orderId, "token-" + orderId, Collections.singletonList(productId), purchaseTime, state, false, subs);
    }

    public static Purchase own(Purchase purchase) {
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    /**
     * Builds a purchase in the PURCHASED state through BillingClient's own factory and adds it to
     * the owned list.
     */
    public static Purchase own(String productId) {
        return own(BillingClient.newPurchase(productId, Purchase.PurchaseState.PURCHASED));
    }

    /**
     * Returns a copy, so a caller's changes do not alter the owned list.
     */
    public static List<Purchase> owned() {
        return new ArrayList<>(BillingClient.ownedPurchases);
    }

    /**
     * Both fields stay set until reset, so every billing flow launched afterwards uses this state.
     */
    public static void payBillingFlows(int purchaseState) {
        BillingClient.billingFlowPurchaseState = purchaseState;
        BillingClient.billingFlowsPay = true;
    }

    public static String lastOfferToken() {
        BillingFlowParams params = BillingClient.lastBillingFlowParams;
        // Null when no flow has been launched since reset; otherwise the offer token of the flow's
        // first product entry.
        return params == null ? null : params.productDetailsParamsList.get(0).offerToken;
    }

    public static void reset() {
        BillingClient.ownedPurchases.clear();
        BillingClient.billingFlowsPay = false;
        BillingClient.billingFlowPurchaseState = Purchase.PurchaseState.PURCHASED;
        BillingClient.lastBillingFlowParams = null;
    }
}

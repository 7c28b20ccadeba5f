/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Written in Java so that Kotlin implementations may take the purchases as List or MutableList.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

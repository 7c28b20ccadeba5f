/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

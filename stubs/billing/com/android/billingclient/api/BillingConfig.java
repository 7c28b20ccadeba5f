/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}

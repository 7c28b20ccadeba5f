/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}

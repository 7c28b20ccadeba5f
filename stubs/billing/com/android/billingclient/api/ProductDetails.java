/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library: only the
 * members this project calls, answering as a store where nothing is paid. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the catalogue file (stubs/billing/products.json). Prices are formatted for the
 * device locale, as the store formats them for the user.
 */
public final class ProductDetails {
    private final String json;
    private final String productId;
    private final String productType;
    private final String title;
    private final String name;
    private final String description;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(JSONObject product) throws JSONException {
        json = product.toString();
        productId = product.getString("productId");
        productType = product.getString("type");
        title = product.optString("title", productId);
        name = product.optString("name", productId);
        description = product.optString("description", "");
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();
            JSONArray array = product.getJSONArray("oneTimeOffers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject offer = array.getJSONObject(i);
                String offerId = offer.isNull("offerId") ? null : offer.getString("offerId");
                // Offer tokens are built here as product id, "/onetime/" and offer id. A null
                // offer id becomes the text "null", so product "gems" gives "gems/onetime/null".
                // The real store instead hands out opaque tokens that carry no readable parts.
                offers.add(new OneTimePurchaseOfferDetails(offerId, productId + "/onetime/" + offerId,
                        offer.getLong("priceMicros"), offer.getString("currency")));
            }
            oneTimeOffers = Collections.unmodifiableList(offers);
            subscriptionOffers = null;
        } else {
            List<SubscriptionOfferDetails> offers = new ArrayList<>();
            JSONArray array = product.getJSONArray("subscriptionOffers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject offer = array.getJSONObject(i);
                String basePlanId = offer.getString("basePlanId");
                String offerId = offer.isNull("offerId") ? null : offer.getString("offerId");
                List<PricingPhase> phases = new ArrayList<>();
                JSONArray phaseArray = offer.getJSONArray("pricingPhases");
                for (int j = 0; j < phaseArray.length(); j++) {
                    JSONObject phase = phaseArray.getJSONObject(j);
                    phases.add(new PricingPhase(phase.getLong("priceMicros"), phase.getString("currency"),
                            phase.getString("billingPeriod"), phase.optInt("billingCycleCount", 0)));
                }
                // Subscription tokens likewise join the product id, base plan id and offer id with
                // slashes. A null offer id becomes "null", for example "pro/monthly/null", where
                // the real store gives an opaque token.
                offers.add(new SubscriptionOfferDetails(basePlanId, offerId,
                        productId + "/" + basePlanId + "/" + offerId, new PricingPhases(phases)));
            }
            oneTimeOffers = null;
            subscriptionOffers = Collections.unmodifiableList(offers);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffers == null || oneTimeOffers.isEmpty() ? null : oneTimeOffers.get(0);
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    /** Like the real class, two details are equal when they describe the same product data. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ProductDetails && json.equals(((ProductDetails) other).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    static String formatPrice(long priceMicros, String currencyCode) {
        // Prices are formatted on the device from micros for the default locale. For example,
        // 1990000 in USD shows as $1.99 in a US locale, and a zero price is always the English
        // word "Free". The real class instead returns the formatted price string from the product
        // data the store sends.
        if (priceMicros == 0L) return "Free";
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(priceMicros / 1_000_000.0);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String offerId, String offerToken, long priceAmountMicros, String priceCurrencyCode) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formatPrice(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = Collections.unmodifiableList(pricingPhaseList);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;
        private final int billingCycleCount;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod, int billingCycleCount) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
            this.billingCycleCount = billingCycleCount;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formatPrice(priceAmountMicros, priceCurrencyCode);
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }
}

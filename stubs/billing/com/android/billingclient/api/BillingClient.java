/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), not the real library. It has
 * only the classes and members this project calls and behaves as a store where nothing is paid:
 * - startConnection succeeds;
 * - product details come from the catalogue file stubs/billing/products.json (read relative to the
 *   working directory, or from the path in the system property "billing.stub.products"); ids it
 *   does not know are left out of the answer;
 * - no purchase is owned, and a launched billing flow ends with USER_CANCELED and no purchase;
 * - acknowledge and consume answer OK only for a purchase the store holds, ITEM_NOT_OWNED otherwise;
 * - the billing config's country code is the device locale's.
 * Only test code in this package can hand the store an owned purchase or let billing flows pay.
 * Setup, query and config answers come straight back on the calling thread; the billing flow's
 * result reaches the PurchasesUpdatedListener later, on the main thread, as the store's purchase
 * screen would deliver it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {

    /** The store's state for this device's account; package-private so only tests may change it. */
    static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();
    static volatile boolean billingFlowsPay = false;
    static volatile int billingFlowPurchaseState = Purchase.PurchaseState.PURCHASED;
    static volatile BillingFlowParams lastBillingFlowParams;
    private static final AtomicInteger orderCounter = new AtomicInteger();
    private static Map<String, ProductDetails> catalogue;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        lastBillingFlowParams = params;
        final List<Purchase> bought = new ArrayList<>();
        if (billingFlowsPay) {
            for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                bought.add(newPurchase(item.productDetails.getProductId(), billingFlowPurchaseState));
            }
            ownedPurchases.addAll(bought);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bought.isEmpty()) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), bought);
            }
        });
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        listener.onBillingConfigResponse(BillingResult.of(BillingResponseCode.OK),
                new BillingConfig(Locale.getDefault().getCountry()));
    }

    // --- Answers behind the suspend extensions in BillingClientKotlin.kt ---

    BillingResult connectionResult() {
        return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    List<ProductDetails> productDetails(QueryProductDetailsParams params) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue().get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
        }
        return found;
    }

    List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            ProductDetails details = catalogue().get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) found.add(purchase);
        }
        return found;
    }

    BillingResult acknowledge(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                ownedPurchases.set(ownedPurchases.indexOf(purchase), purchase.acknowledgedCopy());
                return BillingResult.of(BillingResponseCode.OK);
            }
        }
        return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED);
    }

    BillingResult consume(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                ownedPurchases.remove(purchase);
                return BillingResult.of(BillingResponseCode.OK);
            }
        }
        return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED);
    }

    /** A new, unacknowledged purchase of a catalogue product. */
    static Purchase newPurchase(String productId, int purchaseState) {
        ProductDetails details = catalogue().get(productId);
        boolean subscription = details != null && ProductType.SUBS.equals(details.getProductType());
        return new Purchase("GPA.0000-0000-0000-" + orderCounter.incrementAndGet(), UUID.randomUUID().toString(),
                Collections.singletonList(productId), System.currentTimeMillis(), purchaseState, false, subscription);
    }

    static synchronized Map<String, ProductDetails> catalogue() {
        if (catalogue == null) {
            String path = System.getProperty("billing.stub.products", "stubs/billing/products.json");
            try {
                String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
                JSONArray products = new JSONObject(text).getJSONArray("products");
                Map<String, ProductDetails> loaded = new LinkedHashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    ProductDetails details = new ProductDetails(products.getJSONObject(i));
                    loaded.put(details.getProductId(), details);
                }
                catalogue = loaded;
            } catch (Exception e) {
                throw new IllegalStateException("Billing stand-in cannot read its catalogue " + path, e);
            }
        }
        return catalogue;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}

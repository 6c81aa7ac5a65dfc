// Stand-in for Play Billing (a billing service, not rebuilt): the store connects at once, offers every
// requested product id as a one-time product named by its id, priced in RUB at one rouble a coin (the
// digits of the id), holds no purchases and answers every purchase flow unpaid (USER_CANCELED).
// Only code in this package (the tests) can make the next purchase flow paid, through nextPaidPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    /** Set by tests only: the purchase the next purchase flow pays with. */
    static Purchase nextPaidPurchase;
    /** The purchase tokens consumed, in order. */
    static final List<String> consumedTokens = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String digits = product.productId.replaceAll("\\D", "");
            details.add(new ProductDetails(product.productId, digits.isEmpty() ? 1 : Long.parseLong(digits)));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase paid = nextPaidPurchase;
        nextPaidPurchase = null;
        if (paid == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            owned.add(paid);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(paid);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Answers later on the main thread, as the store does. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Purchase purchase : new ArrayList<>(owned)) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove(purchase);
                    consumedTokens.add(params.purchaseToken);
                    responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
                    return;
                }
            }
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ERROR), params.purchaseToken);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }
}

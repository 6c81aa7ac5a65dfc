package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Test-only access to the store stand-in: the next purchase flow is paid with this purchase. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void payNext(String orderId, String purchaseToken, String productId) throws Exception {
        BillingClient.nextPaidPurchase = new Purchase("{\"orderId\":\"" + orderId + "\",\"purchaseToken\":\"" + purchaseToken
                + "\",\"productId\":\"" + productId + "\"}", "signature-" + orderId);
    }

    public static List<String> consumed() {
        return new ArrayList<>(BillingClient.consumedTokens);
    }
}

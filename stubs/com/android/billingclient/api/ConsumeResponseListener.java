// Stand-in for Play Billing (a billing service, not rebuilt): told when a purchase is consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

// Stand-in for Play Billing (a billing service, not rebuilt): told the purchases the store holds.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

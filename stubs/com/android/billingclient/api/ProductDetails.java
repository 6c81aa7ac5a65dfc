// Stand-in for Play Billing (a billing service, not rebuilt): a one-time product named by its id and priced in RUB.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, long roubles) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(roubles);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Gives the id; Play Billing gives the product's display name.
     */
    public String getName() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + offer.getFormattedPrice() + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long roubles;

        OneTimePurchaseOfferDetails(long roubles) {
            this.roubles = roubles;
        }

        /**
         * Fixed RUB; Play Billing gives the buyer's currency code.
         */
        public String getPriceCurrencyCode() {
            return "RUB";
        }

        public String getFormattedPrice() {
            return roubles + " RUB";
        }

        public long getPriceAmountMicros() {
            return roubles * 1000000L;
        }
    }
}

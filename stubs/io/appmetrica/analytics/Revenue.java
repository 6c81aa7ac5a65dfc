// Stand-in for AppMetrica (an analytics service, not rebuilt): a revenue report and its receipt.
package io.appmetrica.analytics;

import java.util.Currency;

public final class Revenue {
    public final long priceMicros;
    public final Currency currency;
    public final String productID;
    public final Receipt receipt;
    public final Integer quantity;

    private Revenue(Builder builder) {
        priceMicros = builder.priceMicros;
        currency = builder.currency;
        productID = builder.productID;
        receipt = builder.receipt;
        quantity = builder.quantity;
    }

    public static Builder newBuilder(long priceMicros, Currency currency) {
        return new Builder(priceMicros, currency);
    }

    @Override
    public String toString() {
        return productID + " x" + quantity + " " + priceMicros + " micros " + currency
                + (receipt == null ? "" : " receipt " + receipt.data);
    }

    public static final class Builder {
        private final long priceMicros;
        private final Currency currency;
        private String productID;
        private Receipt receipt;
        private Integer quantity;

        Builder(long priceMicros, Currency currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public Builder withProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public Builder withReceipt(Receipt receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Revenue build() {
            return new Revenue(this);
        }
    }

    /**
     * Keeps only data; the AppMetrica receipt also carries the purchase signature, set through
     * withSignature.
     */
    public static final class Receipt {
        public final String data;

        private Receipt(String data) {
            this.data = data;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String data;

            public Builder withData(String data) {
                this.data = data;
                return this;
            }

            public Receipt build() {
                return new Receipt(data);
            }
        }
    }
}

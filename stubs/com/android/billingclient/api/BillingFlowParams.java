// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// what to buy.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders gather the ProductDetails of each ProductDetailsParams into one list that the package
 * reads; build here checks neither an empty list nor a missing product.
 */
public class BillingFlowParams {
    private final List<ProductDetails> productDetails = new ArrayList<>();

    private BillingFlowParams() {
    }

    List<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            for (ProductDetailsParams p : list) {
                params.productDetails.add(p.productDetails);
            }
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}

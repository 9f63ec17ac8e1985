// Stands in for Play Billing's ProductDetails: a product built from its id and type, with one offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        // The offer token is made from type and id here, where Play Billing's tokens come from the
        // store.
        String offerToken = productType + ":" + productId;
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        subscriptionOfferDetails = subs ? Collections.singletonList(new SubscriptionOfferDetails(offerToken)) : null;
        // Every one-time product gets the same fixed price, unlike Play Billing's store-set
        // prices.
        oneTimePurchaseOfferDetailsList = subs ? null
                : Collections.singletonList(new OneTimePurchaseOfferDetails(offerToken, "$0.99"));
    }

    public String getProductId() {
        return productId;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** Null for a subscription. */
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetailsList;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.formattedPrice = formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** No offer here carries a discount. */
        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return null;
        }

        public static final class DiscountDisplayInfo {
            private DiscountDisplayInfo() {}
        }
    }
}

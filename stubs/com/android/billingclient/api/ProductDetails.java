/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), see BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final List<OneTimePurchaseOfferDetails> mOneTimeOffers;
    private final List<SubscriptionOfferDetails> mSubscriptionOffers;

    /** Play makes these from its catalogue; here only a test makes them (see BillingClient). */
    public ProductDetails(String productId, String productType, String title, String description,
                          List<OneTimePurchaseOfferDetails> oneTimeOffers, List<SubscriptionOfferDetails> subscriptionOffers) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mOneTimeOffers = oneTimeOffers;
        mSubscriptionOffers = subscriptionOffers;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The default one-time offer: the first one listed. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimeOffers == null || mOneTimeOffers.isEmpty() ? null : mOneTimeOffers.get(0);
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return mOneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOffers;
    }

    /**
     * Only INFINITE_RECURRING is defined here, while Play Billing also defines FINITE_RECURRING
     * and NON_RECURRING.
     */
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;
        private final String mOfferToken;

        /**
         * This constructor is public here so a test can build offers; in Play Billing, offers only
         * come from a product details query.
         */
        public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String offerToken) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
            mOfferToken = offerToken;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public String getOfferToken() {
            return mOfferToken;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferId;
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        /**
         * This constructor is public here too; Play Billing builds subscription offers itself from
         * its catalogue.
         */
        public SubscriptionOfferDetails(String offerId, String offerToken, List<PricingPhase> pricingPhases) {
            mOfferId = offerId;
            mOfferToken = offerToken;
            mPricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferId() {
            return mOfferId;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;
        private final int mRecurrenceMode;

        public PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, int recurrenceMode) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
            mRecurrenceMode = recurrenceMode;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public int getRecurrenceMode() {
            return mRecurrenceMode;
        }
    }
}

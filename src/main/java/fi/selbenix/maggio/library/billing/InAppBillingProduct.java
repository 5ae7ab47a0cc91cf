/*
 * Snapshot of a Play Billing SkuDetails. It copies the id, type, price fields, title and
 * description into public final fields and keeps the original object. Equality and hashing use
 * only the copied fields, so products built from different SkuDetails instances with the same
 * values are equal. The one mutable piece is the bundle flag, set after construction. Together
 * with the type, it decides the analytics label, while the analytics price is derived from the
 * micros amount.
 */
package fi.selbenix.maggio.library.billing;

import com.android.billingclient.api.SkuDetails;

import java.math.BigDecimal;

public class InAppBillingProduct {

    public final String identifier;                 // SKU from SkuDetails
    public final String type;                       // BillingServiceConnector.TYPE_INAPP or BillingServiceConnector.TYPE_SUBS
    public final String price;                      // "$2.99" <-- from SkuDetails
    public final long priceAmountMicros;            // 2990000 <-- from SkuDetails
    public final String priceCurrencyCode;          // "USD" <-- from SkuDetails
    public final String title;
    public final String description;
    public final SkuDetails skuDetails;
    /**
     * Defaults to false. It is left out of equals, hashCode and toString, so changing it does not
     * move a product within a hash set or map.
     */
    private boolean mIsBundleProduct;

    /**
     * Every copied field must be non-null, because equals and hashCode dereference them without
     * checks; a null skuDetails throws NullPointerException at the first getter.
     */
    public InAppBillingProduct(final SkuDetails skuDetails) {
        this.identifier = skuDetails.getSku();
        this.type = skuDetails.getType();
        this.price = skuDetails.getPrice();
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        this.skuDetails = skuDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InAppBillingProduct that = (InAppBillingProduct) o;

        if (priceAmountMicros != that.priceAmountMicros) return false;
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        return description.equals(that.description);
    }

    /**
     * Worked values: 2990000 micros gives 2.99 and 1234567 gives 1.23. 1225000 is exactly 1.225
     * and rounds to the even neighbour 1.22, while 1235000 rounds to 1.24.
     */
    public BigDecimal getPriceForAnalytics() {
        // micros to currency units, two decimals, half-even rounding
        return new BigDecimal(priceAmountMicros)
                .divide(new BigDecimal(1000000),
                        2,
                        BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Subscriptions always give "subscription". In-app products give "bundle" or "single"
     * depending on the flag, so setIsBundleProduct must run before this call for the flag to
     * count. Any other type throws IllegalStateException, and a null type throws
     * NullPointerException from the String switch.
     */
    public String getTypeForAnalytics() {
        final String typeForAnalytics;

        switch (type) {
            case BillingServiceConnector.TYPE_SUBS:
                typeForAnalytics = "subscription";
                break;

            case BillingServiceConnector.TYPE_INAPP:
                if (isBundleProduct()) {
                    typeForAnalytics = "bundle";
                } else {
                    typeForAnalytics = "single";
                }
                break;

            default:
                throw new IllegalStateException("unknown product type");
        }

        return typeForAnalytics;
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micros into an int by XORing its high and low halves, the same mix that
        // Long.hashCode uses.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    /**
     * The only mutator; because equality ignores this flag, it can be changed on a product already
     * stored in a collection.
     */
    public void setIsBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }
}

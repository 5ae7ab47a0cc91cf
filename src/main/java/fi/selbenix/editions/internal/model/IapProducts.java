/*
 * Models in-app purchase data read through Gson's serialized names: a single product id, a bundle
 * product and an array of subscription products. Gson fills these fields, and
 * getSubscriptionProductIdentifiersCsv joins the subscription identifiers into one comma-separated
 * string.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        @Override
        public String toString() {
            return "SubscriptionProducts{" + "kind='" + kind + '\'' + ", identifier='" + identifier
                    + '\'' + ", autorenewing=" + autorenewing + ", months=" + months
                    + ", productTags=" + Arrays.toString(productTags) + '}';
        }
    }

    @SerializedName("single_product_id")
    public String singleProductIdentifier;
    @SerializedName("purchases_description")
    public String purchasesDescription;

    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;


    /**
     * Returns null when no subscription array was set, and an empty string for an empty array;
     * identifiers "a" and "b" give "a,b".
     */
    public String getSubscriptionProductIdentifiersCsv() {
        if (subscriptionProducts == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < subscriptionProducts.length; i++) {
            // The comma goes before every element but the first, so there is no leading or
            // trailing separator.
            if (i > 0) {
                builder.append(",");
            }
            // A null identifier is appended as the text "null".
            builder.append(subscriptionProducts[i].identifier);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Only two fields are printed here; the description and the subscription products are left
        // out.
        return "IapProducts {singleProductIdentifier=" + singleProductIdentifier
                + ", bundleProduct='" + bundleProduct + "'}";
    }
}

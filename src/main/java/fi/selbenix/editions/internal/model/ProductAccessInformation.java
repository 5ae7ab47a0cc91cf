/*
 * Wraps the per-tag access descriptions found under the "product_access" key. Both constructors,
 * whether parsing JSON or taking an array, run validate, so a built instance always has a non-null
 * array with non-empty tags. getDescription looks entries up by tag, and getJsonRepresentation
 * serializes the same holder back. A new Gson instance is created for each parse and each
 * serialization.
 */
package fi.selbenix.editions.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation {
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;
        public String message;
        @SerializedName("action_title")
        public String actionTitle;
        @SerializedName("action_url")
        public String actionUrl;
        public boolean access;
    }

    public static class ProductAccess {
        @SerializedName(KEY_PRODUCT_ACCESS)
        public Description[] productAccessDescriptions;

        /**
         * Private, so only the array constructor creates an empty holder; Gson builds its own
         * instances when parsing.
         */
        private ProductAccess() {
        }
    }

    private static Gson gson() {
        return new GsonBuilder().create();
    }

    private final ProductAccess mProductAccess;

    public ProductAccessInformation(@NonNull String json) {
        // JSON that lacks the "product_access" key leaves the array null, and validate then
        // rejects it.
        mProductAccess = gson().fromJson(json, ProductAccess.class);

        validate();
    }

    private void validate() {
        // An empty array passes validation, but a missing array or any entry with a null or empty
        // tag fails with IllegalStateException.
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }
        for (Description description : mProductAccess.productAccessDescriptions) {
            if (description.productTag == null || description.productTag.length() == 0) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    /**
     * A linear scan returns the first entry whose tag equals productTag, so duplicate tags resolve
     * to the earliest one. It returns null when nothing matches, and productTag itself must not be
     * null.
     */
    public Description getDescription(String productTag) {
        for (Description description : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(description.productTag)) {
                return description;
            }
        }

        return null;
    }

    public ProductAccessInformation(@NonNull Description[] productAccessDescriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = productAccessDescriptions;

        validate();
    }

    @Nullable
    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }
}

/*
 * Streams an issue catalog in JSON with Gson's JsonReader and hands each accepted issue to the
 * subclass through onRemoteIssue. The input may be a top-level array of issues or an object whose
 * "issues" member holds that array. Each issue object is read key by key into a fresh RemoteIssue,
 * with nested readers for the cover, in-app purchase products and version state. Unknown keys are
 * skipped so the reader stays aligned. An issue is delivered only when its cover parsed with a
 * non-empty URL; otherwise it is counted as failed and logged.
 */
package fi.selbenix.editions.internal.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class IssuesJsonStreamParser {

    /**
     * Default passed to ParseUtils.optString for "published_at"; it is the Unix epoch written in
     * ISO 8601 form.
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

    /**
     * parseIssues calls reset on the selector before each issue in the array.
     */
    public interface VariantSelector {
        void reset();
        boolean shouldParseVariant(String key);
        void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);
    }

    /**
     * Set to true before each issue and checked together with the cover result to decide delivery.
     */
    private boolean mIssueParseOK;

    /**
     * Running totals reported in the skip warning; nothing resets them, so they accumulate across
     * parse calls on one instance.
     */
    private int mNumIssuesParsed, mNumIssuesFailed;

    private VariantSelector mVariantSelector;

    public IssuesJsonStreamParser(VariantSelector variantSelector) {
        // Rejected up front because parseIssues calls reset on the selector without a null check.
        if (variantSelector == null) {
            throw new IllegalArgumentException("variantHandler cannot be null");
        }
        mVariantSelector = variantSelector;
    }

    /**
     * Reads a cover object and writes it into remoteIssue only when the URL is non-empty. Missing
     * width or height stay 0, so the size can be 0x0.
     */
    private boolean parseCover(JsonReader jsonReader, RemoteIssue remoteIssue)
            throws IOException {
        String url = null;
        int width = 0;
        int height = 0;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("url".equals(name)) {
                url = jsonReader.nextString();
            } else if ("width".equals(name)) {
                width = jsonReader.nextInt();
            } else if ("height".equals(name)) {
                height = jsonReader.nextInt();
            } else {
                // Skipping unknown values keeps the next nextName call on a key.
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        if (url == null || url.isEmpty()) {
            Log.error("URL is missing. issue: " + remoteIssue);
            return false;
        }

        remoteIssue.coverImageUrl = url;
        remoteIssue.coverImageSize = new IntSize(width, height);
        return true;
    }

    /**
     * Runs before parseIssue calls endObject, so the reader it receives is still inside the issue
     * object, with only the closing brace left.
     */
    abstract public void onRemoteIssue(JsonReader streamReader,
                                       RemoteIssue remoteIssue);

    public void parse(Reader in) throws IOException {
        JsonReader jsonReader = new JsonReader(in);
        parseRemoteIssues(jsonReader);
        // Closing the JsonReader also closes the Reader it wraps.
        jsonReader.close();
    }

    public void parse(InputStream in) throws IOException {
        // Bytes are decoded with the platform default charset.
        parse(new InputStreamReader(in));
    }

    private void parseIssues(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            mIssueParseOK = true;
            // The selector is reset for every issue so that no state from the previous issue
            // carries over.
            mVariantSelector.reset();
            parseIssue(jsonReader);
        }
        jsonReader.endArray();
    }

    private void parseIssue(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        RemoteIssue remoteIssue = new RemoteIssue();

        // Stays false when "master_cover" is absent, which means the issue is skipped. If the key
        // appears twice, the last result wins.
        boolean parsedCover = false;

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("guid".equals(name)) {
                remoteIssue.guid = jsonReader.nextString();
            } else if ("name".equals(name)) {
                remoteIssue.name = jsonReader.nextString();
            } else if ("product_name".equals(name)) {
                remoteIssue.productName = jsonReader.nextString();
            } else if ("product_tag".equals(name)) {
                remoteIssue.productTag = jsonReader.nextString();
            } else if ("product".equals(name)) {
                remoteIssue.product = jsonReader.nextString();
            } else if ("org".equals(name)) {
                remoteIssue.organizationTag = jsonReader.nextString();
            } else if ("published_at".equals(name)) {
                remoteIssue.publishedAt = ParseUtils.optString(jsonReader, NO_PUBLISHED_AT);
            } else if ("iap_products".equals(name)) {
                parseIapProducts(jsonReader, remoteIssue);
            } else if ("master_cover".equals(name)) {
                parsedCover = parseCover(jsonReader, remoteIssue);
            } else if ("version_state".equals(name)) {
                parseVersionState(jsonReader, remoteIssue);
            } else if ("description".equals(name)) {
                // Only a string is stored; a JSON null or any other type is skipped and leaves
                // description unset.
                if (jsonReader.peek() == JsonToken.STRING) {
                    remoteIssue.description = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            } else if ("is_available_free".equals(name)) {
                remoteIssue.isAvailableFree = jsonReader.nextBoolean();
            } else {
                jsonReader.skipValue();
            }
        }

        // Example: {"guid":"…","master_cover":{"url":""}} sets parsedCover to false, so
        // mNumIssuesFailed goes up, a warning is logged, and onRemoteIssue is not called.
        if (mIssueParseOK && parsedCover) {
            mNumIssuesParsed++;
            onRemoteIssue(jsonReader, remoteIssue);
        } else {
            mNumIssuesFailed++;

            Log.warn("issue is missing required data and is skipped, " +
                       "issue: "   + remoteIssue +
                       ", parsed: " + mNumIssuesParsed +
                       ", failed: " + mNumIssuesFailed);
        }

        // Comes after the callback, so the issue's closing brace is consumed only once the
        // subclass has had the issue.
        jsonReader.endObject();
    }

    /**
     * The "play_" keys take precedence over the generic ones regardless of order. A generic key
     * read after its play counterpart is skipped, and a play key read later overwrites the generic
     * value.
     */
    private void parseIapProducts(JsonReader jsonReader,
                                  RemoteIssue remoteIssue) throws IOException {
        IapProducts iapProducts = new IapProducts();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("single_product_id".equals(name)) {
                // Locale.US lowercasing keeps product identifiers independent of the device
                // locale; in Turkish, for example, "I" would lowercase to a dotless i.
                iapProducts.singleProductIdentifier = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("bundle_product".equals(name)) {
                iapProducts.bundleProduct = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("play_purchases_description".equals(name)) {
                iapProducts.purchasesDescription = jsonReader.nextString();
            } else if ("play_subscription_products".equals(name)) {
                iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
            } else if ("purchases_description".equals(name)) {
                // Example: "play_purchases_description":"A" followed by
                // "purchases_description":"B" leaves "A". In the reverse order, "B" is stored
                // first and then replaced by "A".
                if (iapProducts.purchasesDescription == null) {
                    iapProducts.purchasesDescription = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            } else if ("subscription_products".equals(name)) {
                if (iapProducts.subscriptionProducts == null) {
                    iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        // Assigned even when the object is empty, so an "iap_products" key always yields a
        // non-null IapProducts.
        remoteIssue.iapProducts = iapProducts;
        jsonReader.endObject();
    }

    /**
     * Sorts ascending by months. Collections.sort is stable, so products with equal months keep
     * their JSON order.
     */
    private static void sortSubscriptionProducts(List<IapProducts.SubscriptionProduct>
            subscriptionProducts) {
        Collections.sort(subscriptionProducts,
            (a, b) -> Integer.compare(a.months, b.months));
    }

    private static IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(
            JsonReader jsonReader) throws IOException {
        List<IapProducts.SubscriptionProduct> subscriptionProducts = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            IapProducts.SubscriptionProduct subscriptionProduct =
                new IapProducts.SubscriptionProduct();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("kind".equals(name)) {
                    subscriptionProduct.kind = jsonReader.nextString();
                } else if ("identifier".equals(name)) {
                    subscriptionProduct.identifier = jsonReader.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(name)) {
                    subscriptionProduct.autorenewing = jsonReader.nextBoolean();
                } else if ("months".equals(name)) {
                    subscriptionProduct.months = jsonReader.nextInt();
                } else if ("product_tags".equals(name)) {
                    jsonReader.beginArray();
                    ArrayList<String> tags = new ArrayList<>();
                    while (jsonReader.hasNext()) {
                        tags.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    // Each "product_tags" array replaces any tags read earlier for the same
                    // product.
                    subscriptionProduct.productTags = tags.toArray(new String[tags.size()]);
                } else {
                    jsonReader.skipValue();
                }
            }
            subscriptionProducts.add(subscriptionProduct);
            jsonReader.endObject();
        }
        jsonReader.endArray();

        // Sorting happens before the array is built, so callers always receive products ordered
        // from shortest to longest term.
        sortSubscriptionProducts(subscriptionProducts);
        return subscriptionProducts
            .toArray(new IapProducts.SubscriptionProduct[subscriptionProducts.size()]);
    }

    private void parseRemoteIssues(JsonReader jsonReader) throws IOException {
        // Peeking leaves the token unconsumed, so the branches below can still call beginObject or
        // parseIssues, which calls beginArray.
        JsonToken tok = jsonReader.peek();

        if (tok == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if ("issues".equals(key)) {
                    parseIssues(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } else if (tok == JsonToken.BEGIN_ARRAY) {
            parseIssues(jsonReader);
        } else {
            // Any other top level, such as a bare string or number, raises Gson's unchecked
            // JsonSyntaxException rather than an IOException.
            throw new JsonSyntaxException("expected begin object or begin array but was: " + tok);
        }
    }

    /**
     * Fields absent from the object leave the versions in remoteIssue unchanged.
     */
    private void parseVersionState(JsonReader jsonReader,
                                   RemoteIssue remoteIssue) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("metadata_version".equals(name)) {
                remoteIssue.metadataVersion = jsonReader.nextInt();
            } else if ("package_version".equals(name)) {
                remoteIssue.packageVersion = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }
}

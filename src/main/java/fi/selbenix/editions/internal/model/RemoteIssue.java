/*
 * Describes one issue as delivered remotely: Gson-mapped metadata, in-app product data, cover
 * image details and a single downloadable Variant. The Variant holds archive and metadata
 * locations and sizes together with iv, key and source hash strings, and can be copied field by
 * field. toString prints most fields, nesting the product and variant text. getUuid parses the
 * guid into a UUID.
 */
package fi.selbenix.editions.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

@SuppressWarnings("visibilitymodifier")
public class RemoteIssue {
    public static class Variant {
        public String name;
        public long archiveSize;
        public String archiveUrl;
        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        /**
         * The no-argument constructor lets Gson and callers create empty instances alongside the
         * copy constructor.
         */
        public Variant() {
        }

        // Copy constructor
        public Variant(@NonNull Variant other) {
            // Every field is a String or a long, so the copy shares no mutable state with other.
            name = other.name;
            archiveSize = other.archiveSize;
            archiveUrl = other.archiveUrl;
            iv = other.iv;
            key = other.key;
            sourceIv = other.sourceIv;
            metadataSize = other.metadataSize;
            metadataUrl = other.metadataUrl;
            sourceHash = other.sourceHash;
            sourceSize = other.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" + "name='" + name + '\'' + ", archiveSize=" + archiveSize + ", "
                    + "archiveUrl='" + archiveUrl + '\'' + ", iv='" + iv + '\'' + ", key='" + key
                    + '\'' + ", sourceIv='" + sourceIv + '\'' + ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' + ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize + '}';
        }
    }

    public int id;
    public String guid;
    public String name;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("product_name")
    public String productName;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("published")
    public boolean isPublished;
    @SerializedName("published_at")
    public String publishedAt;
    @SerializedName("iap_products")
    public IapProducts iapProducts;
    @SerializedName("is_available_free")
    public boolean isAvailableFree;
    @SerializedName("description")
    public String description;
    /**
     * Fields without a serialized name, such as coverImageUrl, variant, metadataVersion and
     * packageVersion, get their JSON keys from Gson's field naming policy.
     */
    public String coverImageUrl;
    public IntSize coverImageSize;
    public Variant variant;
    @SerializedName("org")
    public String organizationTag;
    @SerializedName("product")
    public String product;
    public int metadataVersion;
    public int packageVersion;

    @Override
    public String toString() {
        // isAvailableFree, organizationTag and product are not included, and iapProducts appears
        // only through its own shortened text.
        return "RemoteIssue{" + "id=" + id + ", guid='" + guid + '\'' + ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' + ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' + ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished + ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts + ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' + ", coverImageSize='" + coverImageSize
                + '\'' + ", variant=" + variant + ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion + '}';
    }

    public UUID getUuid() {
        // A null guid throws NullPointerException, and text not in UUID form throws
        // IllegalArgumentException; the result is not cached, so every call parses again.
        return UUID.fromString(guid);
    }

}

/*
 * Holds one tab's settings as Gson maps them from JSON: most fields are bound to snake_case keys
 * and the rest are matched by field name. Getters turn the raw values into what callers read.
 * Pinning text becomes an int constant, a single tag or a tag array become one array, and a
 * missing identifier is derived from the name. Springboard settings come from a full config object
 * or from a bare list of tab names, and are cached once found. isNewsTab classifies a tab by which
 * fields are present, and equals and hashCode work over the same set of fields.
 */
package fi.selbenix.maggio.library.model;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("unused")
public class TabConfiguration {
    @SerializedName("main_product_tags")
    public String[] mainProductTags;
    private String identifier;
    public String name;
    public String pinning;
    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("product_tags")
    public String[] productTags;
    @SerializedName("organization_tag")
    public String organizationTag;
    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("url_content")
    public String contentUrl;
    @SerializedName("url_content_token_fragment_key")
    public String urlContentTokenFragmentKey;
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;
    @SerializedName("title")
    public String title;
    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;
    @SerializedName("springboard_tabs")
    public String[] springboardTabs;
    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;
    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;

    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_RIGHT = 2;
    /**
     * Matches exactly and case-sensitively: "left" gives PINNING_LEFT, "right" gives
     * PINNING_RIGHT, and null, "Left" or any other text gives PINNING_NONE.
     */
    @Pinning
    public int getPinning() {
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        } else {
            return PINNING_NONE;
        }
    }

    /**
     * The array form wins when both are set. A lone productTag "sports" comes back as a new
     * one-element array {"sports"} on each call, and null means neither field was given.
     */
    public String[] getProductTags() {
        if (productTags != null) {
            return productTags;
        } else if (productTag != null) {
            return new String[]{productTag};
        } else {
            return null;
        }
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * An explicit identifier wins. Otherwise the name is lowercased with the root locale, so the
     * result does not depend on the device language, and its spaces are removed: "Top News" gives
     * "topnews". With neither set, a new random UUID is returned on every call, because nothing
     * stores it.
     */
    public String getIdentifier() {
        if (identifier != null) {
            return identifier;
        } else {
            if (name == null) {
                return UUID.randomUUID().toString();
            } else {
                return name.toLowerCase(Locale.ROOT).replace(" ", "");
            }
        }
    }

    /**
     * Memo for getSpringboardConfig; it takes no part in equals, hashCode or toString.
     */
    private SpringboardConfig _springboardConfig;
    /**
     * The first non-null result is cached, so later edits to springboardConfig or springboardTabs
     * are not seen after that. A null result is not cached, and the fields are checked again on
     * the next call. A full springboardConfig takes priority, and a bare list such as {"a","b"} is
     * wrapped with the other five constructor arguments null.
     */
    public SpringboardConfig getSpringboardConfig() {
        if (_springboardConfig != null) {
            return _springboardConfig;
        }
        if (springboardConfig != null) {
            return _springboardConfig = springboardConfig;
        }
        if (springboardTabs != null) {
            return _springboardConfig = new SpringboardConfig(Arrays.asList(springboardTabs), null, null, null, null, null);
        }
        return null;
    }

    /**
     * True only when a news feed config is present and every product tag field is absent, so a tab
     * with both a feed config and product tags is not a news tab.
     */
    public boolean isNewsTab() {
        return newsFeedConfig != null
                && getProductTags() == null
                && productTag == null
                && mainProductTags == null
                && secondaryProductTags == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabConfiguration that = (TabConfiguration) o;
        // Arrays are compared by content, and the raw identifier field is used rather than
        // getIdentifier. title, urlContentTokenFragmentKey, relatedPushTopicId and the cached
        // springboard value are not compared, so tabs that differ only in those are equal.
        return Arrays.equals(mainProductTags, that.mainProductTags) &&
                Objects.equals(identifier, that.identifier) &&
                Objects.equals(name, that.name) &&
                Arrays.equals(secondaryProductTags, that.secondaryProductTags) &&
                Objects.equals(productTag, that.productTag) &&
                Arrays.equals(productTags, that.productTags) &&
                Objects.equals(organizationTag, that.organizationTag) &&
                Objects.equals(newsFeedConfig, that.newsFeedConfig) &&
                Objects.equals(contentUrl, that.contentUrl) &&
                Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags) &&
                Objects.equals(publishDateTimezone, that.publishDateTimezone) &&
                Arrays.equals(springboardTabs, that.springboardTabs) &&
                Objects.equals(springboardConfig, that.springboardConfig) &&
                Objects.equals(pinning, that.pinning) &&
                Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration) &&
                Objects.equals(analyticsData, that.analyticsData);
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields that equals compares, which keeps equal objects at equal hash
        // codes.
        int result = Objects.hash(
                identifier,
                name,
                productTag,
                organizationTag,
                newsFeedConfig,
                contentUrl,
                publishDateTimezone,
                springboardConfig,
                pinning,
                editorialPicksConfiguration,
                analyticsData
        );
        // Arrays are hashed by content; passing them to Objects.hash would hash their identities
        // and give equal tabs different codes.
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", productTags=" + Arrays.toString(productTags) +
                ", organizationTag='" + organizationTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", contentUrl='" + contentUrl + '\'' +
                ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
                ", publishDateTimezone='" + publishDateTimezone + '\'' +
                ", springboardTabs=" + Arrays.toString(springboardTabs) +
                ", springboardConfig=" + springboardConfig +
                ", pinning='" + pinning + '\'' +
                ", editorialPicksConfiguration=" + editorialPicksConfiguration +
                ", analyticsData='" + analyticsData + '\'' +
                '}';
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PINNING_NONE, PINNING_LEFT, PINNING_RIGHT})
    public @interface Pinning {
    }
}

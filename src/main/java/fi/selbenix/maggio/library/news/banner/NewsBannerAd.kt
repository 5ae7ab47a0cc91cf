/*
 * Models an advertisement entry in the news feed, which Gson fills from snake_case JSON keys and
 * which reports itself through NewsItem as an ad.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

public class NewsBannerAd(
    @SerializedName("list_layout_style") public val listLayoutStyle: String,
    @SerializedName("ad_provider") public val adProvider: String,
    @SerializedName("ad_data") @JsonAdapter(RawJsonAdapter::class) public val adData: String?,
    @SerializedName("id") public val id: UUID,
) : NewsItem {

    /**
     * This value is fixed rather than read from JSON, so every instance reports AD whatever its
     * payload.
     */
    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.AD
}

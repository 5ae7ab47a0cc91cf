/*
 * Holds one news feed's client settings, read from JSON by Gson through the serialized names and
 * passed between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in exactly the same order, because the parcel carries no field names.
 * Most nullable values are written as a 0/1 presence int, followed by the value only when it is
 * present, which keeps the reader aligned with the writer.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The three var properties have no serialized name, so Gson matches them by their property names,
 * and they can be replaced after construction.
 */
data class NewsFeedClientConfiguration(
    @SerializedName("url")
    val url: String,
    @SerializedName("free_full_article_access")
    val _freeFullArticleAccess: Boolean?,
    @SerializedName("embedded_title")
    val embeddedTitle: String?,
    @SerializedName("section_id_filter")
    val sectionIdFilter: String?,
    @SerializedName("ad_slot_identifier")
    val adSlotIdentifier: String?,
    @SerializedName("merge")
    val mergeConfig: NewsFeedMergeConfiguration?,
    @SerializedName("send_authorization_header")
    val sendAuthorizationHeader: Boolean = false,
    @SerializedName("skip_background_refresh")
    val skipBackgroundRefresh: Boolean = false,
    var accessEntitlementsList: List<String>?,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
    var listConfiguration: NewsListConfiguration? = null
) : Parcelable {

    /**
     * A missing or null JSON value counts as false.
     */
    val freeFullArticleAccess: Boolean
        get() = _freeFullArticleAccess ?: false

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        // The presence flag is 1 when the value is set and 0 when it is null, and the value
        // follows only after a 1. So true is written as 1,1, false as 1,0 and null as a single 0.
        out.writeInt(_freeFullArticleAccess?.let {
            1
        } ?: 0)
        _freeFullArticleAccess?.let { out.writeInt(if (it) { 1 } else { 0 }) }
        out.writeString(embeddedTitle)
        out.writeString(sectionIdFilter)
        out.writeString(adSlotIdentifier)
        // mergeConfig uses the same flag-then-body pattern, and its fields are written inline by
        // its own writeToParcel.
        out.writeInt(mergeConfig?.let {
            1
        } ?: 0)
        mergeConfig?.writeToParcel(out, flags)
        out.writeInt(if (sendAuthorizationHeader) {
            1
        } else {
            0
        })
        out.writeInt(if (skipBackgroundRefresh) {
            1
        } else {
            0
        })
        // A null list comes back as null from createStringArrayList on the reading side.
        out.writeStringList(accessEntitlementsList)
        out.writeInt(articlesDisplayConfiguration?.let {
            1
        } ?: 0)
        articlesDisplayConfiguration?.writeToParcel(out, flags)
        // writeParcelable records the class name itself, so no presence flag is needed here; the
        // reader resolves that class through this class's class loader.
        out.writeParcelable(listConfiguration, flags)
    }

    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration {
            return NewsFeedClientConfiguration(
                url = parcel.readString()!!,
                _freeFullArticleAccess = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                embeddedTitle = parcel.readString(),
                sectionIdFilter = parcel.readString(),
                adSlotIdentifier = parcel.readString(),
                mergeConfig = if (parcel.readInt() == 0) {
                    null
                } else {
                    NewsFeedMergeConfiguration.CREATOR.createFromParcel(parcel)
                },
                sendAuthorizationHeader = parcel.readInt() != 0,
                skipBackgroundRefresh = parcel.readInt() != 0,
                accessEntitlementsList = parcel.createStringArrayList(),
                articlesDisplayConfiguration = if (parcel.readInt() == 0) {
                    null
                } else {
                    NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel)
                },
                listConfiguration = parcel.readParcelable(
                    NewsFeedClientConfiguration::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}

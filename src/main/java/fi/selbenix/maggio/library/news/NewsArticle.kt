/*
 * Holds one news article as parsed by Gson from the JSON keys named in its annotations, and can be
 * passed through an Android Parcel with its own hand-written code. Derived getters turn the raw
 * strings into enums, colors and flags, falling back to a default when the text is missing or not
 * recognised. writeToParcel writes every constructor value in one fixed order, and CREATOR reads
 * them back in exactly that order. Before each nullable list or object it writes a 0/1 presence
 * flag, and child articles are written and read recursively. The only mutable cached state is
 * mUuid, which is parsed from id the first time it is needed.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

class NewsArticle(
    @SerializedName("id")
    var id: String,

    @SerializedName("analytics_id")
    var analytics_id: String? = null,

    @SerializedName("publisher_id")
    var publisherId: String,

    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter::class)
    var analyticsData: String? = null,

    @SerializedName("date")
    @JvmField
    var date: Date? = null,

    @SerializedName("updated_date")
    var updatedDate: Date? = null,

    @SerializedName("kicker")
    var kicker: String? = null,

    @SerializedName("kicker_color")
    var kickerColorString: String? = null,

    @SerializedName("section_title")
    var sectionTitle: String? = null,

    @SerializedName("section_id")
    private val sectionId: String? = null,

    @SerializedName("list_layout_style")
    var listLayoutStyle: String? = null,

    @SerializedName("layout")
    var layout: String? = null,

    @SerializedName("content_external_url")
    var contentExternalUrl: String? = null,

    @SerializedName("summary")
    var headlineSummary: String? = null,

    @SerializedName("title")
    @JvmField
    var title: String? = null,

    @SerializedName("content_html_document")
    private var contentHtmlDocument: ByteArray? = null,

    @SerializedName("photos")
    var photoGalleries: List<List<NewsPhoto>>? = null,

    @SerializedName("assets")
    var assets: List<NewsAsset>? = null,

    @SerializedName("list_group_title")
    var listGroupTitle: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("share_link_url")
    var shareLinkUrl: String? = null,

    @SerializedName("status_label")
    var statusLabel: String? = null,

    @SerializedName("status_label_color")
    var statusLabelColorString: String? = null,

    @SerializedName("byline")
    var byline: String? = null,

    @SerializedName("metered_paywall")
    var meteredPaywallAccess: String? = null,

    @SerializedName("swipe_disabled")
    var swipeDisabled: Boolean = false,

    @SerializedName("image_position")
    var imagePosition: String? = null,

    @SerializedName("background_color")
    var backgroundColorString: String? = null,

    @SerializedName("content_hash")
    var contentHash: String? = null,

    @SerializedName("parent")
    var parent: String? = null,

    @SerializedName("list_image_url")
    val listImageUrl: String? = null,

    @SerializedName("use_raw_list_image_url")
    var useRawListImageUrl: Boolean? = null,

    @SerializedName("thumbnail_crop")
    var thumbnailCrop: NewsThumbnailCrop? = null,

    @SerializedName("image_width")
    var imageWidth: Int = 0,

    @SerializedName("image_height")
    var imageHeight: Int = 0,

    @SerializedName("image_crop")
    var imageCrop: NewsImageCrop? = null,

    @SerializedName("collection_header_icon_asset")
    private val _collectionIconAsset: String? = null,

    @SerializedName("collection_header_title")
    var collectionTitle: String? = null,

    @SerializedName("collection_header_subtitle")
    private val _collectionSubtitle: String? = null,

    @SerializedName("children")
    var children: MutableList<NewsArticle>? = null,

    @SerializedName("impression_beacons")
    var impressionBeacons: List<URL>? = null,

    @SerializedName("external_browser_url")
    var externalBrowserUrl: URL? = null,

    @SerializedName("offline_enabled")
    var offlineEnabled: Boolean = false,

    var newsFeedAccessConfig: NewsFeedAccessConfig? = null,

    var sourceFeedUrl: String? = null,
    var assetsTriedToDownload: Boolean = false,
    var requiredImagesForHtmlTriedToDownload: Boolean = false,
    private var mUuid: UUID? = null,
    var rawValues: Map<String, Any?>? = null
) : NewsItem, Parcelable {


  // Returns the icon asset only while collectionTitle is set; with no title this is null even if
  // the JSON carried an icon.
  val collectionIconAsset: String?
    get() = if (collectionTitle == null) null else _collectionIconAsset

  // Gated on collectionTitle in the same way as collectionIconAsset, so a subtitle without a title
  // is never exposed.
  val collectionSubtitle: String?
    get() = if (collectionTitle == null) null else _collectionSubtitle

  // True when any photo in any gallery has a non-null third component, or when the asset list has
  // at least one entry. For example, galleries [[p1, p2]] where only p2's third component is set
  // give true, and so do empty galleries with one asset.
  fun hasDownloadableAssets(): Boolean {

    photoGalleries?.forEach { photos ->
      photos.forEach { photo ->

        if (photo.component3() != null) {
          // forEach is inline, so this labelled return leaves the whole function from inside both
          // nested lambdas and skips the remaining photos.
          return@hasDownloadableAssets true
        }
      }
    }

    if (assets?.isNotEmpty() == true) {
      return true
    }

    return false
  }

  fun appendChild(article: NewsArticle) {
    // The list is created lazily, so children stays null for articles that never get a child; the
    // parcel code keeps null and empty apart.
    if (children == null) children = ArrayList()

    children!!.add(article)
  }

  // An article counts as contentless only when it has no HTML, no external URL and cannot be
  // fetched on demand. Because isOnDemandArticle reads a global flag, the same article can change
  // answer while the app runs.
  fun isContentless(): Boolean {
    return TextUtils.isEmpty(contentHTMLDocument) &&
        TextUtils.isEmpty(contentExternalUrl) &&
        !isOnDemandArticle()
  }

  // Requires a content hash, the global on-demand switch turned on, and no external URL. For
  // example, hash "abc" with the switch on and contentExternalUrl "" gives true; setting any
  // external URL makes it false, since that path takes priority.
  fun isOnDemandArticle(): Boolean {
    return contentHash != null && Provider.onDemandArticleEnabled.value &&
        TextUtils.isEmpty(contentExternalUrl)
  }

  // Parses id once and caches the result in mUuid, which is also restored from a parcel. If id is
  // not in UUID form, UUID.fromString throws IllegalArgumentException, nothing is cached, and
  // every later call throws again.
  fun uuid(): UUID {
    return mUuid ?: UUID.fromString(id).also {
      mUuid = it
    }
  }

  // A '#' is prefixed to the stored hex text, so "FF0000" parses as opaque red. Null becomes
  // "#null", which fails to parse, and any parse failure yields TRANSPARENT.
  fun backgroundColor(): Int =
      try {
        Color.parseColor("#${backgroundColorString}")
      } catch (e: Exception) {
        Color.TRANSPARENT
      }

  // Decodes the stored bytes as UTF-8 on every access, so each read builds a new String from the
  // whole document.
  val contentHTMLDocument: String?
    get() = contentHtmlDocument?.let { String(it, StandardCharsets.UTF_8) }

  // Drops the stored bytes, after which contentHTMLDocument is null and isContentless may become
  // true.
  fun clearContentHTMLDocument() {
    contentHtmlDocument = null
  }

  // When both are set, the list-specific style wins over the generic layout.
  val layoutStyle: String?
    get() = listLayoutStyle ?: layout

  val listLayoutStyleType: NewsListCellLayoutStyle
    get() {
      // Feature articles always use the featured cell, whatever layout text they carry.
      if (articleType == NewsArticleType.FEATURE) {
        return NewsListCellLayoutStyle.FEATURED
      }
      val currentLayoutStyle = layoutStyle

      return if (currentLayoutStyle != null) {
        try {
          // Locale.ROOT keeps the upper-casing independent of the device language, so names with
          // 'i' match in every locale. Text that matches no enum constant falls through to
          // UNRECOGNIZED instead of throwing.
          NewsListCellLayoutStyle.valueOf(currentLayoutStyle.uppercase(Locale.ROOT))
        } catch (t: Exception) {
          NewsListCellLayoutStyle.UNRECOGNIZED
        }
      } else {
        NewsListCellLayoutStyle.NONE
      }
    }

  val imagePositionType: ImagePosition
    get() = when {
      // Matching is exact and case-sensitive: null and unknown text such as "Left" both give TOP.
      imagePosition == null || "top" == imagePosition -> ImagePosition.TOP
      "left" == imagePosition -> ImagePosition.LEFT
      "right" == imagePosition -> ImagePosition.RIGHT
      "none" == imagePosition -> ImagePosition.NONE
      else -> ImagePosition.TOP
    }

  val meteredPaywallAccessType: MeteredPaywallAccess
    get() = when {
      // A missing value counts as metered without any log, while an unknown value is also treated
      // as metered but logs a warning. Matching is case-sensitive.
      meteredPaywallAccess == null || "metered" == meteredPaywallAccess ->
        MeteredPaywallAccess.METERED
      "no_access" == meteredPaywallAccess -> MeteredPaywallAccess.NO_ACCESS
      "free" == meteredPaywallAccess -> MeteredPaywallAccess.FREE
      else -> {
        Log.warn("Unknown metered paywall access type, defaulting to metered: $meteredPaywallAccess")
        MeteredPaywallAccess.METERED
      }
    }

  val articleType: NewsArticleType
    get() = if (type == null) {
      NewsArticleType.NORMAL
    } else {

      try {
        // An unknown type logs an error on every access of this getter, because the result is not
        // cached.
        NewsArticleType.valueOf(type!!.uppercase(Locale.ROOT))
      } catch (t: Exception) {
        Log.error("Unsupported article type  $type")
        NewsArticleType.NORMAL
      }

    }

  override val itemType: NewsItem.NewsItemType get() = NewsItem.NewsItemType.ARTICLE

  enum class ImagePosition {
    TOP,
    LEFT,
    RIGHT,
    NONE
  }

  enum class MeteredPaywallAccess {
    METERED,
    NO_ACCESS,
    FREE;

    /**
     * The lowercased names are "metered", "no_access" and "free", the same strings that
     * meteredPaywallAccessType accepts.
     */
    override fun toString(): String = name.lowercase(Locale.ROOT)
  }

  fun kickerColor(): Int =
      try {
        // Same '#'-prefix parsing as backgroundColor; null or malformed text gives TRANSPARENT.
        Color.parseColor("#${kickerColorString}")
      } catch (e: Exception) {
        // Article specifies an invalid color value
        Color.TRANSPARENT
      }

  fun statusLabelColor(): Int =
      try {
        Color.parseColor("#${statusLabelColorString}")
      } catch (e: Exception) {

        // Article specifies an invalid color value
        Color.TRANSPARENT
      }

  // The replacement is used only when parsing fails. A color that parses is returned as is, even
  // if its alpha is zero.
  fun nonTransparentStatusLabelColor(replacementColorIfTransparent: Int): Int =
      try {
        Color.parseColor("#${statusLabelColorString}")
      } catch (e: Exception) {
        replacementColorIfTransparent
      }

  fun shouldBeLoadedFromExternalUrl(): Boolean {
    // Any non-empty external URL counts, so this is true exactly when isOnDemandArticle is blocked
    // by the URL condition.
    return !TextUtils.isEmpty(contentExternalUrl)
  }

  override fun describeContents(): Int = 0

  // The write order here is the wire format: createFromParcel must read the same values in the
  // same sequence, so any added, removed or reordered field has to change both places together.
  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ): Unit = with(out) {

    writeString(id)
    writeString(analytics_id)
    writeString(publisherId)
    writeString(analyticsData)
    writeSerializable(date)
    writeSerializable(updatedDate)
    writeString(kicker)
    writeString(kickerColorString)
    writeString(sectionTitle)
    writeString(sectionId)
    writeString(listLayoutStyle)
    writeString(layout)
    writeString(contentExternalUrl)
    writeString(headlineSummary)
    writeString(title)
    // Android writes a null array as length -1, and createByteArray turns that back into null, so
    // no separate presence flag is needed.
    writeByteArray(contentHtmlDocument)

    // Layout is the presence flag, then the gallery count, then for each gallery its size followed
    // by its photos. For example, [[a, b], [c]] writes 1, 2, 2, a, b, 1, c.
    photoGalleries.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeInt(it.size)

        it.forEach { photos ->
          writeInt(photos.size)
          photos.forEach { photo ->
            photo.writeToParcel(out, flags)
          }
        }
      }
    }

    assets.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeInt(it.size)

        it.forEach { asset ->
          asset.writeToParcel(out, flags)
        }
      }
    }

    writeString(listGroupTitle)
    writeString(type)
    writeString(shareLinkUrl)
    writeString(statusLabel)
    writeString(statusLabelColorString)
    writeString(byline)
    writeString(meteredPaywallAccess)
    // Booleans travel as ints, and the reader treats any non-zero value as true.
    writeInt(if (swipeDisabled) 1 else 0)
    writeString(imagePosition)
    writeString(backgroundColorString)
    writeString(contentHash)
    writeString(parent)
    writeString(listImageUrl)

    // Keeps three states: 0 alone means null, while 1 is followed by 0 or 1 for false or true.
    useRawListImageUrl.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeInt(if (it) 1 else 0)
      }
    }

    thumbnailCrop.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        it.writeToParcel(out, flags)
      }
    }

    writeInt(imageWidth)
    writeInt(imageHeight)

    // Only the enum constant's name is written, and the reader rebuilds the value with valueOf, so
    // the name must match a NewsImageCrop constant in the reading process.
    imageCrop.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeString(it.name)
      }
    }

    // Writes the raw backing fields, not the title-gated getters, so the icon and subtitle survive
    // even while collectionTitle is null.
    writeString(_collectionIconAsset)
    writeString(collectionTitle)
    writeString(_collectionSubtitle)

    // Each child writes its full article layout recursively into the same parcel, including its
    // own children.
    children.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeInt(it.size)

        it.forEach { child ->
          child.writeToParcel(out, flags)
        }
      }
    }

    // Each beacon URL is written as a Serializable object after the count.
    impressionBeacons.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        writeInt(it.size)

        it.forEach { beacon ->
          writeSerializable(beacon)
        }
      }
    }

    writeSerializable(externalBrowserUrl)
    writeInt(if (offlineEnabled) 1 else 0)

    newsFeedAccessConfig.let {
      if (it == null) {
        writeInt(0)
      } else {
        writeInt(1)
        it.writeToParcel(out, flags)
      }
    }

    writeString(sourceFeedUrl)
    writeInt(if (assetsTriedToDownload) 1 else 0)
    writeInt(if (requiredImagesForHtmlTriedToDownload) 1 else 0)
    // The cached UUID is written too, so a restored article does not need to parse id again.
    writeSerializable(mUuid)

    // Writes the presence flag, the size, then key/value pairs. Each value must be of a type
    // Parcel.writeValue accepts, or the write throws.
    rawValues?.let {output ->


      writeInt(1)
      writeInt(output.size)

      output.forEach { (key, value) ->
        writeString(key)
        writeValue(value)
      }

    } ?: run {
        writeInt(0)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<NewsArticle> = object : Parcelable.Creator<NewsArticle> {

      override fun createFromParcel(parcel: Parcel): NewsArticle {

        // Named arguments are evaluated in the order written, which keeps each parcel read in step
        // with writeToParcel. id and publisherId are non-null here, and !! throws if the parcel
        // holds null for them.
        val o = NewsArticle(
            id = parcel.readString()!!,
            analytics_id = parcel.readString(),
            publisherId = parcel.readString()!!,
            analyticsData = parcel.readString(),
            date = parcel.readSerializable() as Date?,
            updatedDate = parcel.readSerializable() as Date?,
            kicker = parcel.readString(),
            kickerColorString = parcel.readString(),
            sectionTitle = parcel.readString(),
            sectionId = parcel.readString(),
            listLayoutStyle = parcel.readString(),
            layout = parcel.readString(),
            contentExternalUrl = parcel.readString(),
            headlineSummary = parcel.readString(),
            title = parcel.readString(),
            contentHtmlDocument = parcel.createByteArray(),
            photoGalleries = if (parcel.readInt() == 0) {
              // A flag of 0 means no galleries were written, so no count follows it.
              null
            } else {
              // The outer count gives the number of galleries; each gallery then starts with its
              // own photo count.
              val photosSize = parcel.readInt()
              ArrayList<ArrayList<NewsPhoto>>(photosSize).apply {
                repeat(photosSize) {

                  val photoGallerySize = parcel.readInt()
                  val photoGallery = ArrayList<NewsPhoto>(photoGallerySize)

                  repeat(photoGallerySize) {
                    photoGallery.add(NewsPhoto.CREATOR.createFromParcel(parcel))
                  }

                  add(photoGallery)
                }
              }
            },
            assets = if (parcel.readInt() == 0) {
              // Same flag-then-count layout as the galleries, but with a single level.
              null
            } else {
              val assetsSize = parcel.readInt()
              ArrayList<NewsAsset>(assetsSize).apply {
                repeat(assetsSize) {
                  add(NewsAsset.CREATOR.createFromParcel(parcel))
                }
              }
            },
            listGroupTitle = parcel.readString(),
            type = parcel.readString(),
            shareLinkUrl = parcel.readString(),
            statusLabel = parcel.readString(),
            statusLabelColorString = parcel.readString(),
            byline = parcel.readString(),
            meteredPaywallAccess = parcel.readString(),
            swipeDisabled = parcel.readInt() != 0,
            imagePosition = parcel.readString(),
            backgroundColorString = parcel.readString(),
            contentHash = parcel.readString(),
            parent = parcel.readString(),
            listImageUrl = parcel.readString(),
            useRawListImageUrl = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            thumbnailCrop = if (parcel.readInt() == 0) null
            else NewsThumbnailCrop.CREATOR.createFromParcel(parcel),
            imageWidth = parcel.readInt(),
            imageHeight = parcel.readInt(),
            imageCrop = if (parcel.readInt() == 0) null
            else NewsImageCrop.valueOf(parcel.readString()!!),
            _collectionIconAsset = parcel.readString(),
            collectionTitle = parcel.readString(),
            _collectionSubtitle = parcel.readString(),
            children = if (parcel.readInt() == 0) {
              // A null children list and an empty one are restored apart: flag 0, or flag 1 with
              // count 0.
              null
            } else {
              val childrenSize = parcel.readInt()
              val result = ArrayList<NewsArticle>(childrenSize)

              repeat(childrenSize) {
                // Recursive call through the same creator, reading a whole child article,
                // including its own children, before the next sibling.
                result.add(CREATOR.createFromParcel(parcel))
              }

              result
            },
            impressionBeacons = if (parcel.readInt() == 0) {
              null
            } else {
              val beaconsSize = parcel.readInt()
              val result = ArrayList<URL>(beaconsSize)

              repeat(beaconsSize) {
                // Each entry was written with writeSerializable and is cast back to URL.
                result.add(parcel.readSerializable() as URL)
              }

              result
            },
            externalBrowserUrl = parcel.readSerializable() as URL?,
            offlineEnabled = parcel.readInt() != 0,
            newsFeedAccessConfig = if (parcel.readInt() == 0) {
              null
            } else {
              // Read only when the flag is 1, matching the writer, which skips the object entirely
              // for null.
              NewsFeedAccessConfig.CREATOR.createFromParcel(parcel)
            },
            sourceFeedUrl = parcel.readString(),
            assetsTriedToDownload = parcel.readInt() != 0,
            requiredImagesForHtmlTriedToDownload = parcel.readInt() != 0,
            mUuid = parcel.readSerializable() as UUID?,
            rawValues = if (parcel.readInt() == 0) {
              // Flag 0 restores null.
              null
            } else {
              val rawValuesSize = parcel.readInt()
              // A LinkedHashMap keeps the pairs in the order they were written, which is the order
              // the original map iterated in.
              val result = LinkedHashMap<String, Any?>(rawValuesSize)
              repeat(rawValuesSize) {
                // NewsArticle's class loader is passed so that readValue can resolve app classes
                // stored among the values.
                result[parcel.readString()!!] = (parcel.readValue(NewsArticle::class.java.classLoader))
              }
              result
            }
        )

        return o
      }

      // Android uses this to size arrays of parcelled articles; every slot starts as null.
      override fun newArray(size: Int): Array<NewsArticle?> = arrayOfNulls(size)
    }
  }
}

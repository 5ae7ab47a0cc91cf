package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

/**
 * Configuration for displaying articles in ArticleBrowser.
 *
 * @property articleBrowserBackgroundColor Background color for the Article Browser.
 * @property articleBrowserTintColor Tint color for the Article Browser.
 * @property articleBrowserForegroundColor Foreground color for the Article Browser.
 * @property articleBrowserDividerColor Color for the dividers in Article Browser.
 * @property showArticleCounter Whether article counter should be shown.
 * @property paymeterBackgroundColor Coloring for article paymeter background.
 * @property paymeterTextColor  Coloring for article paymeter text color.
 * @property articleCloseModeRawValue Article close mode value. See [ArticleCloseMode].
 * @property allowWebViewUserZoom Whether the user may zoom article web views.
 */
public data class NewsArticlesDisplayConfiguration(
    public val articleBrowserBackgroundColor: ColorGroup,
    public val articleBrowserTintColor: ColorGroup,
    public val articleBrowserForegroundColor: ColorGroup,
    public val articleBrowserDividerColor: ColorGroup,
    public val showArticleCounter: Boolean,
    public val paymeterBackgroundColor: ColorGroup,
    public val paymeterTextColor: ColorGroup,
    public val articleCloseModeRawValue: String,
    public val allowWebViewUserZoom: Boolean,
) : Parcelable {
    /**
     * Article close mode derived from [articleCloseModeRawValue].
     */
    public val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Field order here must match the read order in Creator.createFromParcel exactly, since a
        // Parcel has no field names; adding or moving a field means changing both sides together.
        dest.writeParcelable(articleBrowserBackgroundColor, flags)
        dest.writeParcelable(articleBrowserTintColor, flags)
        dest.writeParcelable(articleBrowserForegroundColor, flags)
        dest.writeParcelable(articleBrowserDividerColor, flags)
        // Booleans are written as an Int, 1 for true and 0 for false; the reader treats any
        // nonzero value as true.
        dest.writeInt(if (showArticleCounter) 1 else 0)
        dest.writeParcelable(paymeterBackgroundColor, flags)
        dest.writeParcelable(paymeterTextColor, flags)
        // The raw string is written as is; the uppercase conversion happens only when
        // articleCloseMode is read.
        dest.writeString(articleCloseModeRawValue)
        dest.writeInt(if (allowWebViewUserZoom) 1 else 0)
    }

    public class Creator : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            // Each non-null assertion throws if the parcel holds null at that position, so the
            // writer must never write a null color group or close mode.
            return NewsArticlesDisplayConfiguration(
                articleBrowserBackgroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserTintColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserForegroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserDividerColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                showArticleCounter = parcel.readInt() != 0,
                paymeterBackgroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                paymeterTextColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleCloseModeRawValue = parcel.readString()!!,
                allowWebViewUserZoom = parcel.readInt() != 0,
            )
        }

        /**
         * Slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> = arrayOfNulls(size)
    }

    public companion object {
        /**
         * Android finds the creator through a static field named CREATOR, which JvmField exposes
         * from the companion.
         */
        @JvmField
        public val CREATOR: Parcelable.Creator<NewsArticlesDisplayConfiguration> = Creator()
    }
}

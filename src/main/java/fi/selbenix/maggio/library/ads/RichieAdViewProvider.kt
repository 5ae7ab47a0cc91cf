/*
 * Builds an ad view for a requested width from a JSON list of size alternatives. createAdView
 * parses adData with Gson, keeps the alternatives whose optional width bounds contain the width,
 * and asks the AdManager for a flight on each kept slot in list order. The first alternative that
 * gets a flight is sized by sizeToFitInWidth and wrapped in a RichieAdView. If context is unset,
 * the JSON has no alternatives, or no slot yields a flight, the result is null.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize

internal class RichieAdViewProvider(
    private val adManager: AdManager
) : AdViewProvider {
    companion object {
        const val AD_PROVIDER_ID: String = "richie"
    }

    override var context: Context? = null

    override var usPrivacyConsentString: String? = null

    override var iabConsentString: String? = null

    override val id: String
        get() = AD_PROVIDER_ID

    override fun createAdView(
        adData: String,
        width: Int,
        height: Int
    ): AdViewContainer? {
        // context is a mutable property, so it is copied to a local to get a non-null value. An
        // unset context returns null before any JSON is parsed.
        val context = context ?: return null
        val sizeAlternatives = Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java)
            ?: return null
        val alternatives = sizeAlternatives.alternatives ?: return null
        // A missing bound counts as open, with a null maxWidth read as Integer.MAX_VALUE and a
        // null minWidth as Integer.MIN_VALUE. For example, with min 300 and max 600, width 320
        // passes and width 700 is dropped.
        val validAlternatives = alternatives.filter { alternative ->
            (alternative.maxWidth ?: Integer.MAX_VALUE) >= width &&
                (alternative.minWidth ?: Integer.MIN_VALUE) <= width
        }
        var correctFlight: SlotAdFlight? = null
        var correctAlternative: RichieAdViewSizeAlternative? = null
        // Valid slots are queried in order; the first one that returns a flight decides the result.
        for (alternative in validAlternatives) {
            correctFlight = adManager.nextFlightForSlot(alternative.slotName)
            if (correctFlight != null) {
                correctAlternative = alternative
                break
            }
        }
        // This is reached with nulls when no alternative fit the width or none of their slots
        // returned a flight.
        if (correctFlight == null || correctAlternative == null) {
            return null
        }
        val sizeToFitInWidth = correctAlternative.sizeToFitInWidth(width)
        return RichieAdView(context, sizeToFitInWidth.width, sizeToFitInWidth.height, correctFlight)
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives")
        val alternatives: List<RichieAdViewSizeAlternative>?
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name")
        val slotName: String,
        @SerializedName("native_width")
        val nativeWidth: Int,
        @SerializedName("native_height")
        val nativeHeight: Int,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width")
        val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width")
        val scaleUpToMaxWidth: Int
    ) {
        /**
         * Scales only when the matching limit is positive and the native width differs from the
         * requested one. For example, native 300x250 with scaleUpToMaxWidth 600 and width 400
         * gives 400x333. Scaling down never goes below scaleDownToMinWidth, so with a minimum of
         * 280 and width 250 the result is 280 wide. An equal width or a disallowed direction
         * returns the native size.
         */
        fun sizeToFitInWidth(width: Int): IntSize {
            val scalingAllowed = (scaleUpToMaxWidth > 0)
            val scalingDownAllowed = (scaleDownToMinWidth > 0)
            val scalingUpToMax = nativeWidth < width
            val scalingDownToMin = nativeWidth > width


            return if (scalingUpToMax && scalingAllowed) {
                val adjustedWidth = minOf(width, scaleUpToMaxWidth)
                // The height keeps the native aspect ratio. The product is taken in Int, then
                // divided as a float and truncated, so 250*400/300 gives 333.
                val adjustedHeight = ((nativeHeight * adjustedWidth).toFloat() / nativeWidth).toInt()
                IntSize(adjustedWidth, adjustedHeight)
            } else if (scalingDownToMin && scalingDownAllowed) {
                val adjustedWidth = maxOf(width, scaleDownToMinWidth)
                val adjustedHeight = ((nativeHeight * adjustedWidth).toFloat() / nativeWidth).toInt()
                IntSize(adjustedWidth, adjustedHeight)
            } else {
                IntSize(nativeWidth, nativeHeight)
            }
        }
    }
}

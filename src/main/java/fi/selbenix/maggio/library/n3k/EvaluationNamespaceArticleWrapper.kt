/*
 * Exposes a news article to expression evaluation as a name lookup, mapping fixed names to article
 * fields and computed values. Children and paywall access are wrapped in further namespaces, so
 * nested lookups such as a child's title or a paywall flag resolve the same way. The raw values
 * map serves both as an explicit "raw" namespace and as the fallback for any name not matched
 * here. Both "summary" and "lead" resolve to the headline summary.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

class EvaluationNamespaceArticleWrapper(
    val article: NewsArticle,
) : EvaluationNamespace {
    /**
     * Only a warning is logged: the wrapper still works, but "raw" then yields null and every
     * unmatched name resolves to null.
     */
    init {
        if (article.rawValues == null) {
            Log.warn("Article `rawValues` is null")
        }
    }

    override fun get(name: String): Any? {
        // Each child is wrapped recursively, and a missing list becomes an empty list, so
        // expressions can always iterate children.
        return with(article) {
            when (name) {
                "children" -> children?.map(::EvaluationNamespaceArticleWrapper) ?: emptyList<Any>()
                "title" -> title
                "kicker" -> kicker
                "byline" -> byline
                "publisherID" -> publisherId
                "summary" -> headlineSummary
                "date" -> date
                "image_url" -> imageUrl()
                "image_height" -> imageHeight
                "image_width" -> imageWidth
                "list_group_title" -> listGroupTitle
                "list_layout_style" -> layoutStyle
                "collection_header_title" -> collectionTitle
                "collection_header_subtitle" -> collectionSubtitle
                "collection_header_icon_asset" -> collectionIconAsset
                "lead" -> headlineSummary
                "image_crop" -> when (imageCrop) {
                    // Because this when has no else branch, it must cover every case; a null crop
                    // reads as "none".
                    NewsImageCrop.CIRCLE -> "circle"
                    null -> "none"
                }
                "status_label" -> statusLabel
                "status_label_color" -> statusLabelColor()
                "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(meteredPaywallAccessType)
                "raw" -> rawValuesNamespace
                // Unknown names fall back to the article's raw values
                else -> rawValues?.get(name)
            }
        }
    }

    /**
     * Built at most once, on the first "raw" lookup, and shared by later lookups; it stays null
     * when the article has no raw values.
     */
    private val rawValuesNamespace: MapNamespace? by lazy {
        article.rawValues?.let(::MapNamespace)
    }

    /**
     * With a thumbnail crop, a URL centred on the crop point is returned unless the raw-URL flag
     * is true; a null flag counts as false. Otherwise, or without a list image, the plain list
     * image URL is returned, which may be null.
     */
    private fun NewsArticle.imageUrl(): Any? {
        val thumbnailCrop = thumbnailCrop
        if (thumbnailCrop != null) {
            val imageUrl: Any? = listImageUrl?.let { src ->
                if (useRawListImageUrl != true) {
                    ScaledImageUrlProvider.centeredImageUrl(src, thumbnailCrop.centerX, thumbnailCrop.centerY)
                } else {
                    src
                }
            }
            if (imageUrl != null) {
                return imageUrl
            }
        }

        return listImageUrl
    }
}

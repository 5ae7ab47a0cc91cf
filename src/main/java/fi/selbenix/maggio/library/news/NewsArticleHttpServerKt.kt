/*
 * Helper functions for the article server: a MIME type lookup by URL extension, and checks of
 * whether a file name belongs to an article and which kind of asset it is.
 */
@file:JvmName("NewsArticleHttpServerKt")

package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

/**
 * Tries the platform MIME map first, using the lowercased extension. Unknown extensions fall back
 * to JavaScript for js, a font type for ttf and otf, and octet-stream for everything else.
 */
fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    val mime = MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()
        ?.let { mimeTypeMap.getMimeTypeFromExtension(it) }
    return mime ?: when (MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()) {
        "js" -> "application/javascript"
        "ttf", "otf" -> "application/font-sfnt"
        else -> "application/octet-stream"
    }
}

/**
 * A name matches if any photo gallery or the asset list contains it; a null list counts as no
 * match.
 */
internal fun hasAsset(article: NewsArticle, localName: String) =
    (
            article.photoGalleries
                ?.any { it.firstOrNull { photo -> photo.localName == localName } != null }
                ?: false
            ) || (
            article.assets
                ?.any { it.localName == localName }
                ?: false
            )

/**
 * The first gallery that holds the name decides, and requiredByHtml picks between the two photo
 * types. Any name not found in a gallery is typed ASSETS, even one that is not in the asset list.
 */
internal fun typeOfAsset(
    article: NewsArticle,
    localName: String
): NewsArticleAssetType =
    article.photoGalleries
        ?.firstNotNullOfOrNull { photos ->
            photos.firstOrNull { it.localName == localName }
                ?.let {
                    if (it.requiredByHtml) {
                        NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
                    } else {
                        NewsArticleAssetType.GALLERY_PHOTOS
                    }
                }
        }
        ?: NewsArticleAssetType.ASSETS

package fi.selbenix.maggio.library.news

/**
 * Selects which part of an article's assets a download fetches.
 */
enum class NewsArticleAssetType {
    /**
     * Downloads the assets related to an article.
     */
    ASSETS,

    /**
     * Downloads only the photos required by the given article's HTML body.
     */
    PHOTOS_REQUIRED_BY_HTML,

    /**
     * Downloads any gallery photos within an article.
     */
    GALLERY_PHOTOS,
}

/*
 * Enumerates news list cell layouts, with UNRECOGNIZED and NONE as extra values.
 */
package fi.selbenix.maggio.library.news.styles

public enum class NewsListCellLayoutStyle {
    BIG,
    FEATURED,
    SMALL,
    SMALL_GROUP_ITEM,
    FULL_WIDTH_TEXT,
    CAROUSEL_CARD,
    UNRECOGNIZED,
    NONE,
}

/*
 * Turns a raw feed into the flat, typed row list that the column layouts render, and supplies
 * shared spacing and layout decisions. Items pass through filterItems, are grouped into sections
 * by consecutive section title, and each section is reshaped by the caller's rearranger before
 * rows are emitted. Rows are then emitted with headers and VISUAL_GROUP_ROW_BREAKER markers
 * inserted so that later layout steps can tell where a visual group starts. The spacing helpers
 * work on view type ordinals and give extra space to a row breaker that closes a run of small list
 * items.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context

import fi.joroistenlehti.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ListItemType
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

/**
 * Create the list items shared by the column layouts.
 */
fun createListItems(
    items: List<NewsItem>?,
    feedTitle: String?,
    showSectionHeaders: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection,
): List<NewsListItem> {
    // The parameter is shadowed so the filtered list replaces it for the rest of the function; a
    // null input stays null and yields no section rows.
    var items = items
    items = filterItems(items)

    val list = mutableListOf<NewsListItem>()
    if (feedTitle != null) {
        list.add(
            NewsListItem(
                ListItemType.FEED_TITLE_HEADER,
                feedTitle,
            ),
        )
    }

    // Sections come from the filtered items, so hidden articles never affect where a section
    // boundary falls.
    val originalSections = createDefaultSectionsFromItems(items)
    val allSections = mutableListOf<NewsItemSection>()
    originalSections?.forEach { section ->
        val rearrangedSection = articlesRearranger(section)
        allSections.add(
            NewsItemSection(
                title = rearrangedSection.title,
                items = rearrangedSection.items,
            ),
        )
    }

    // The first section gets no SECTION_HEADER, so a feed whose items form one section shows no
    // section headers at all.
    allSections.forEachIndexed { sectionCount, section ->

        if (sectionCount != 0 && showSectionHeaders) {
            list.add(
                NewsListItem(
                    ListItemType.SECTION_HEADER,
                    section.title,
                ),
            )
        }

        // The tracked style and group title are reset for each section, so a section's first item
        // always gets its own row breaker.
        var visualGroupCellLayoutType = NewsListCellLayoutStyle.NONE
        var groupTitle: String? = null
        // Example: styles BIG, SMALL_GROUP_ITEM "A", SMALL_GROUP_ITEM "A", then an ad give
        // breaker, BIG, breaker, header A, article, article, breaker, AD.
        for (element in section.items) {
            // Add a new visual group for every non-article item and when the layout type changes between articles
            // In case a new visual group is added, also create a visual group header for every detected group
            if (element !is NewsArticle || element.listLayoutStyleType != visualGroupCellLayoutType) {
                list.add(
                    NewsListItem(
                        ListItemType.VISUAL_GROUP_ROW_BREAKER,
                        "line breaker",
                    ),
                )
                // Clearing the title means a group title repeated after a style change or an ad
                // gets its header again.
                groupTitle = null
            }

            if (element is NewsArticle) {
                visualGroupCellLayoutType = element.listLayoutStyleType
                if (element.listGroupTitle != null &&
                    element.listGroupTitle != groupTitle &&
                    element.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM
                ) {
                    list.add(
                        NewsListItem(
                            ListItemType.SMALL_LIST_ITEMS_HEADER,
                            element.listGroupTitle!!,
                        ),
                    )
                }
                // The title is remembered for any style, but only SMALL_GROUP_ITEM articles
                // produce a header from it.
                if (element.listGroupTitle != null) {
                    groupTitle = element.listGroupTitle
                }
                list.add(
                    NewsListItem(
                        ListItemType.ARTICLE,
                        element,
                    ),
                )
            } else if (element is NewsBannerAd) {
                // Resetting to NONE after an ad means the next article always opens a new visual
                // group.
                visualGroupCellLayoutType = NewsListCellLayoutStyle.NONE
                list.add(
                    NewsListItem(
                        ListItemType.AD,
                        element,
                    ),
                )
            }
        }
    }
    return list
}

@Suppress("ReturnCount")
fun additionalSpacingBetweenViewGroups(viewType: Int, previousViewType: Int, nextViewType: Int, context: Context): Int {
    // Only row breakers carry this extra spacing; every other row returns zero.
    if (viewType != ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal) {
        return 0
    }
    return when {
        viewTypesRequireAdditionalSpacing(previousViewType, nextViewType) -> {
            context.resources.getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
        }
        else -> {
            0
        }
    }
}

/**
 * True only when the row before is SMALL_LIST and the row after is neither another SMALL_LIST nor
 * a feed title or section header, which keep their own spacing.
 */
fun viewTypesRequireAdditionalSpacing(viewType: Int, nextViewType: Int): Boolean {
    return viewType == ViewType.SMALL_LIST.ordinal && viewType != nextViewType &&
        nextViewType != ViewType.FEED_TITLE_HEADER.ordinal &&
        nextViewType != ViewType.SECTION_HEADER.ordinal
}

/**
 * Articles styled NONE are dropped and ads are always kept; a null list is passed through as null.
 */
fun filterItems(items: List<NewsItem>?): List<NewsItem>? {
    val filteredItems = items?.let { nonNullItems ->
        nonNullItems.filter { item ->
            when (item.itemType) {
                NewsItem.NewsItemType.ARTICLE -> {
                    val article = item as NewsArticle
                    article.listLayoutStyleType != NewsListCellLayoutStyle.NONE
                }
                NewsItem.NewsItemType.AD -> true
            }
    } }
    return filteredItems
}

/**
 * Items split into sections where an article's section title changes, and ads join whichever
 * section is open. A section is closed only while its title is non-empty, so items with a null or
 * empty title merge into the next titled section. Example: titles null, Sport, Sport, News give
 * Sport with three articles and News with one.
 */
fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    if (items == null) {
        return null
    }
    val sections = mutableListOf<NewsItemSection>()
    var currentSectionItems = mutableListOf<NewsItem>()
    var currentSectionTitle: String? = null
    for (item in items) {
        when (item.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = item as NewsArticle
                val sectionTitle = article.sectionTitle
                if (currentSectionTitle != sectionTitle) {
                    if (currentSectionTitle?.isEmpty() == false) {
                        sections.add(
                            NewsItemSection(
                                currentSectionTitle,
                                currentSectionItems.toList(),
                            ),
                        )
                        currentSectionItems = mutableListOf()
                    }
                    currentSectionTitle = article.sectionTitle
                }
                currentSectionItems.add(item)
            }
            NewsItem.NewsItemType.AD -> currentSectionItems.add(item)
            else -> {}
        }
    }
    // The last open section is flushed here, with a null title turned into an empty string.
    if (currentSectionItems.isNotEmpty()) {
        sections.add(
            NewsItemSection(
                currentSectionTitle ?: "",
                currentSectionItems.toList(),
            ),
        )
    }
    return sections.toList()
}

/**
 * Enum identity is compared; true for exactly the twelve listed types and false for the rest.
 */
fun isFullWidthCellViewType(viewType: ViewType): Boolean {
    return (
        viewType === ViewType.TOP_IMAGE ||
            viewType === ViewType.TOP_IMAGE_REDUCED_WIDTH ||
            viewType === ViewType.BIG_RIGHT_HALF_IMAGE ||
            viewType === ViewType.TOP_IMAGE_OVERLAY ||
            viewType === ViewType.RIGHT_IMAGE_OVERLAY ||
            viewType === ViewType.SECTION_HEADER ||
            viewType === ViewType.FEED_TITLE_HEADER ||
            viewType === ViewType.SMALL_ITEMS_LIST_HEADER ||
            viewType === ViewType.BIG_TEXT_ONLY ||
            viewType === ViewType.VISUAL_GROUP_ROW_BREAKER ||
            viewType === ViewType.FULL_WIDTH_TEXT ||
            viewType === ViewType.AD
    )
}

/**
 * A resource flag forces a single column regardless of the feed's configured column style.
 */
fun shouldUseSingleColumnLayout(context: Context, newsListDisplayConfig: NewsListDisplayConfiguration): Boolean {
    return context.resources.getBoolean(R.bool.m_use_single_column_in_news_list) ||
        newsListDisplayConfig.listLayoutColumnsStyle == NewsListColumnsLayoutStyle.SINGLE_COLUMN
}

/*
 * Turns a feed of news items into rows of positioned layout items. First, items are grouped into
 * runs of articles that share layout style, list group and collection; the runs are optionally
 * reordered into a two-column flow, tagged with grouping and indices, and interleaved with title
 * rows. Driver.process then sizes, column-positions and places these items. When rows of
 * placeholder images should be omitted, or when carousels and configured styles need uniform
 * heights, it reruns the whole pipeline from the same item infos with a larger modifier set.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * process uses sizeCalculator, columnCalc and placementCalculator in that order. screenLayouter
 * only supplies the column count and the reordering rule while the item infos are built.
 */
class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator,
) {

    fun process(
        items: Array<NewsItem>,
        layoutSpec: LayoutSpecification,
    ): List<List<ListPositionedItem>> {
        return process(
            itemInfos(items, screenLayouter),
            layoutSpec,
        )
    }

    /**
     * Recursive core: each pass lays everything out with the current modifiers. If the result
     * calls for omitted placeholders or forced heights, it starts over with those modifiers added.
     * The containsOmitPlaceholder and containsForceHeight checks are what end the recursion.
     */
    private fun process(
        itemInfos: List<ItemInfo>,
        specification: LayoutSpecification,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<List<ListPositionedItem>> {
        val sizedItems: List<SizedItem> = sizeCalculator.displayItems(itemInfos, modifiers)
        val positionedItems: List<ColumnPositionedItem> = columnCalc.position(sizedItems)

        val layoutModifiers = specification.layoutModifiers

        // Adjacent placeholders
        layoutModifiers.removeAdjacentPlaceholderImages?.let { omitSpecification ->
            if (!modifiers.containsOmitPlaceholder) {
                // Rows are judged on column positions, before final placement. A non-empty result
                // discards this pass and lays everything out again from the item infos.
                val omitModifiers: List<StylingLayoutModifier> = makeOmitAdjacentModifiers(
                    omitSpecification,
                    positionedItems,
                )
                if (omitModifiers.isNotEmpty()) {
                    return process(itemInfos, specification, modifiers.adding(omitModifiers))
                }
            }
        }

        // Final layout that takes the placement into account.
        val itemsInLists: List<List<ListPositionedItem>> = placementCalculator.position(positionedItems)

        // Once forced heights are among the modifiers, the placed rows are final; this is the exit
        // for the rerun started below.
        if (modifiers.containsForceHeight) {
            return itemsInLists
        }

        // Forced heights start from here.
        val forceHeightSpecification: MutableList<StylingLayoutModifier.ForceHeight> = mutableListOf()

        // Forced heights in carousel
        if (layoutModifiers.forceUniformHeightInCarousel) {
            forceHeightSpecification.addAll(makeForceHeightModifiers(
                findCarousels(itemsInLists)
            ))
        }

        // Forced heights per layout style, computed separately for each group.
        forceHeightSpecification.addAll(layoutModifiers.forceUniformHeight.flatMap { item ->
            makeForceHeightModifiers(itemsInLists.map { list ->
                list.mapNotNull { it.article }
            }.filter { items: List<PositionedArticle> ->
                val articleInfo: ArticleInfo? = items.firstOrNull()?.articleItem?.articleInfo
                // A row qualifies when its first article has the entry's layout style and, if the
                // entry sets requireCollection, a collection title. Rows with no articles are
                // dropped, and each qualifying row is equalized on its own.
                val article: NewsArticle? = articleInfo?.let {
                    it.article
                }
                (article != null && article.layoutStyle == item.listLayoutStyle &&
                          (!item.requireCollection || article.collectionTitle != null))
            })
        })

        if (forceHeightSpecification.isNotEmpty()) {
            // Forced heights are appended to the existing modifiers, such as omit modifiers from
            // an earlier pass, so the rerun keeps both.
            val newModifiers = StylingLayoutModifiers(modifiers.modifiers + forceHeightSpecification)
            return process(itemInfos, specification, newModifiers)
        }

        return itemsInLists
    }
}

/**
 * A following item joins the current group only if both are articles with the same layout style, a
 * compatible list group title and identical collection fields. An ad never joins, so each ad forms
 * a group of its own.
 */
private fun shouldExtendGroup(
    item: NewsItem,
    item2: NewsItem,
): Boolean {
    return areInSameListGroup(item, item2) && areInSameCollection(item, item2)
}

private fun areInSameListGroup(item: NewsItem, item2: NewsItem): Boolean {
    if (
        item.itemType == NewsItem.NewsItemType.AD ||
        item2.itemType == NewsItem.NewsItemType.AD
    ) {
        return false
    }

    val article = item as? NewsArticle ?: return false
    val otherArticle = item2 as? NewsArticle ?: return false

    // A null or empty title on the first article matches any title on the second, so the check is
    // one-sided. A titled article followed by an untitled one fails; an untitled one followed by a
    // titled one passes.
    return article.layoutStyle == otherArticle.layoutStyle &&
            (article.listGroupTitle.isNullOrEmpty() ||
                    article.listGroupTitle == otherArticle.listGroupTitle)
}

private fun areInSameCollection(item: NewsItem, item2: NewsItem): Boolean {
    if (
        item.itemType == NewsItem.NewsItemType.AD ||
        item2.itemType == NewsItem.NewsItemType.AD
    ) {
        return false
    }

    val article = item as? NewsArticle ?: return false
    val otherArticle = item2 as? NewsArticle ?: return false

    // All three collection fields must match exactly, and two nulls count as equal, so two
    // articles outside any collection also pass.
    return article.collectionTitle == otherArticle.collectionTitle &&
            article.collectionSubtitle == otherArticle.collectionSubtitle &&
            article.collectionIconAsset == otherArticle.collectionIconAsset
}

/**
 * Keeps each row whose first article is inside a carousel, reduced to its articles. Rows without
 * articles are skipped.
 */
internal fun findCarousels(carouselPositionedItems: List<List<ListPositionedItem>>): List<List<PositionedArticle>> {
    val rows = mutableListOf<List<PositionedArticle>>()
    for (row in carouselPositionedItems) {
        val positionedArticles = row.mapNotNull {
            it.article
        }
        val firstArticle = positionedArticles.firstOrNull()
        if (firstArticle != null && firstArticle.isInsideCarousel) {
            rows.add(positionedArticles)
        }
    }
    return rows
}

/**
 * Each group of at least two articles gets one ForceHeight per article, all set to the group's
 * tallest frame: heights 120, 150 and 130 give three modifiers of height 150. Groups with fewer
 * than two articles produce nothing.
 */
internal fun makeForceHeightModifiers(carousels: List<List<PositionedArticle>>): List<StylingLayoutModifier.ForceHeight> {
    return carousels.flatMap { carousel ->
        val heights = carousel.map { it.positionedItem.frame.height }
        if (heights.count() < 2) {
            listOf() // No point in making carousel items the same height if there is only one item.
        } else {
            val minMax = heights.minMax() ?: return@flatMap listOf()
            carousel.map {
                StylingLayoutModifier.ForceHeight(
                    articleId = it.articleItem.articleId,
                    height = minMax.max,
                )
            }
        }
    }
}

private fun List<Double>.minMax(): MinMax? {
    val first = firstOrNull() ?: return null
    var min = first
    var max = first

    for (element in drop(1)) {
        min = min(min, element)
        max = max(max, element)
    }

    return MinMax(min, max)
}

/**
 * Row predicate for one placeholder id. It is true when every item in the row has an image with
 * that id somewhere in its display tree.
 */
private fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    val placeholderImagePredicate = image(id)
    return { (_, items) ->
        items.all { placeholderImagePredicate(it.displayItem)?.image != null }
    }
}

/**
 * A row matches if any single predicate matches; an empty predicate list never matches.
 */
private fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean {
    return { payload -> predicates.any { it(payload) } }
}

private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    return { findImage(id, it) }
}

/**
 * Depth-first search through Styling children that returns the first image with a matching id.
 * Every child is searched before the first hit is taken.
 */
private fun findImage(id: String, item: DisplayItem): DisplayItem.Image? {
    return when (item) {
        is DisplayItem.Image -> item.takeIf { it.id == id }
        is DisplayItem.Rectangle -> null
        is DisplayItem.Spacer -> null
        is DisplayItem.Styling -> item.children
            .map { findImage(id = id, item = it) }
            .firstOrNull { it != null }
        is DisplayItem.Text -> null
    }
}

/**
 * Returns an OmitPlaceholder for each article in any row where every item shows a placeholder
 * image for one of the configured ids. For example, if row 3 holds two articles that both contain
 * the image, both get a modifier; if one lacks it, neither does. Items without an article id are
 * skipped.
 */
internal fun makeOmitAdjacentModifiers(
    adjacentPlaceholderImageRemoval: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    columnPositionedItems: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {

    val predicate = adjacentPlaceholderImageRemoval.id
        .map(::rowHasOnlyPlaceholders)
        .let(::anyPredicate)

    // The insertion order of the map keeps rows, and so the modifiers, in feed order.
    val columnPositionedItemsPerRow: MutableMap<Int, MutableList<ColumnPositionedItem>> = LinkedHashMap()
    for (elem in columnPositionedItems) {
        columnPositionedItemsPerRow.getOrPut(elem.row) { mutableListOf() }.add(elem)
    }

    val rowsWithAdjacentPlaceholders = columnPositionedItemsPerRow.filter(predicate)
    if (rowsWithAdjacentPlaceholders.isEmpty()) {
        return listOf()
    }

    return rowsWithAdjacentPlaceholders
        .map { it.value }
        .flatten()
        .mapNotNull { it.item.article?.articleId }
        .map { StylingLayoutModifier.OmitPlaceholder(it) }
}

/**
 * Compares each item with the one before it and opens a new group whenever shouldExtendGroup
 * fails. The first item always opens a group, so no group is empty.
 */
private fun splitGroups(items: Array<NewsItem>): List<List<NewsItem>> {
    val groups = mutableListOf<MutableList<NewsItem>>()
    var itemGroup = mutableListOf<NewsItem>()
    var last: NewsItem? = null
    for (item in items) {
        if (last != null && shouldExtendGroup(last, item)) {
            itemGroup.add(item)
        } else {
            itemGroup = mutableListOf(item)
            groups.add(itemGroup)
        }
        last = item
    }
    return groups
}

private fun modifiedItemGroups(
    itemGroups: List<List<NewsItem>>,
    screenLayouter: ScreenLayouter,
): List<List<NewsItem>> {
    val rule = safeSmallGroupItemReordering(screenLayouter) ?: return itemGroups

    return when (rule) {
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> reorderArticlesIntoTwoColumns(itemGroups)
    }
}

/**
 * For small group items with four or more articles, the first half, rounded up, becomes the left
 * column and is interleaved with the rest. A row-by-row layout then reads down each column. Five
 * articles a to e give columns a b c and d e, emitted as a d b e c; four give a c b d. Other
 * groups pass through unchanged.
 */
private fun reorderArticlesIntoTwoColumns(itemGroups: List<List<NewsItem>>): List<List<NewsItem>> {
    return itemGroups.map { itemGroup: List<NewsItem> ->
        val firstItem = itemGroup.firstOrNull() ?: return@map itemGroup
        if (firstItem is NewsBannerAd) {
            return@map itemGroup
        }
        val firstArticle = firstItem as? NewsArticle ?: return@map itemGroup

        val articles = itemGroup.map { it as NewsArticle }
        val itemCount = itemGroup.size
        val smallItems =
            firstArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && itemCount >= 4
        if (!smallItems) {
            return@map itemGroup
        }

        val firstColumnCount = ceil(itemCount.toDouble() / 2.0).toInt()
        val firstColumn = articles.take(firstColumnCount)
        val secondColumn: MutableList<NewsArticle?> = articles.drop(firstColumnCount).toMutableList()
        if (secondColumn.size < firstColumn.size) {
            secondColumn.add(null) // add item to uniform the column sizes
        }
        require(firstColumn.size == secondColumn.size)

        firstColumn
            .zip(secondColumn)
            .flatMap {
                it.second?.let { second -> listOf(it.first, second) } ?: listOf(it.first)
            }
    }
}

/**
 * An exception from the layouter is logged and treated as no rule, so item infos can still be
 * built.
 */
private fun safeSmallGroupItemReordering(screenLayouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? {
    return try {
        screenLayouter.smallGroupItemReordering
    } catch (e: Exception) {
        Log.warn("Error in small group item reordering", e)
        null
    }
}

/**
 * Children are collected and top-level duplicates removed before grouping, so the groups see only
 * the remaining items. The groups are then reordered, converted to infos and given title rows.
 */
internal fun itemInfos(
    items: Array<NewsItem>,
    layouter: ScreenLayouter,
): List<ItemInfo> {
    val childrenCollected = collectChildren(items.toList())
    val topLevelFilteredAgain = removeTopLevelDuplicatesOfChildItems(childrenCollected).toTypedArray()

    val splitItemGroups =
        splitGroups(topLevelFilteredAgain)
            .let { modifiedItemGroups(it, layouter) }

    // Counts articles across the whole feed. Ads do not advance the counter, so indexInFeed leaves
    // no gaps for ads.
    var nextRowIndex = 0
    val rowItemsInfo: List<List<ItemInfo>> = splitItemGroups
        .withIndex()
        .map { (groupIndex, items) ->
            when (items.firstOrNull()?.itemType) {
                null -> {
                    emptyList()
                }
                NewsItem.NewsItemType.ARTICLE -> {
                    val firstArticle = items.first() as NewsArticle
                    items.mapIndexed { indexInGroup, item ->
                        val article = item as NewsArticle
                        // Precedence: a carousel card whose group's first article has a collection
                        // title comes first; next, any article with its own collection title;
                        // next, a small group item whose group's first article has a list group
                        // title. Everything else is ungrouped.
                        val grouping = if (
                            article.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD &&
                            firstArticle.collectionTitle != null
                        ) {
                            ArticleGrouping.INSIDE_CAROUSEL
                        } else if (article.collectionTitle != null) {
                            ArticleGrouping.INSIDE_COLLECTION
                        } else if (article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && firstArticle.listGroupTitle != null) {
                            ArticleGrouping.INSIDE_SMALL_GROUP
                        } else {
                            ArticleGrouping.UNGROUPED
                        }

                        // The two positional booleans are true for the first and last item of the
                        // group. The last argument is the index within the group modulo the column
                        // count: with 3 columns, index 4 gives 1.
                        ArticleInfo(
                            article = article,
                            groupIndex = groupIndex,
                            groupSize = items.size,
                            indexInFeed = nextRowIndex++,
                            indexInGroup = indexInGroup,
                            indexInGroup == 0,
                            indexInGroup == items.size - 1,
                            grouping = grouping,
                            indexInGroup % layouter.getNumberOfColumns(),
                        )
                    }.map {
                        ItemInfo.Article(it)
                    }
                }
                NewsItem.NewsItemType.AD -> {
                    items.map { item ->
                        val ad = item as NewsBannerAd
                        ItemInfo.BannerAd(
                            BannerAdInfo(ad)
                        )
                    }
                }
            }
        }

    return rowItemsInfo
        .insertTitles()
        .flatten()
}

/**
 * Puts a one-item title row before an article group in three cases: a carousel with a collection
 * title, a collection that differs from the last article group seen, or a small group with a list
 * group title. Only collection titles carry a subtitle and icon.
 */
private fun List<List<ItemInfo>>.insertTitles(): List<List<ItemInfo>> {
    val result = mutableListOf<List<ItemInfo>>()
    var previousArticle: NewsArticle? = null

    for (items in this) {
        val articleInfo = items.firstOrNull()
        if (articleInfo is ItemInfo.Article) {
            val info = articleInfo.info
            val article = info.article
            val collectionTitle = article.collectionTitle
            val listGroupTitle = article.listGroupTitle

            // True when there is no earlier article group or the earlier one belongs to another
            // collection. Only article groups update previousArticle, so an ad between two groups
            // of one collection does not bring a second collection title.
            val adjacentToPrevious = previousArticle
                ?.let { !areInSameCollection(it, info.article) }
                ?: true

            if (info.isInsideCarousel && collectionTitle != null) {
                result.add(
                    listOf(
                        ItemInfo.Title(
                            TitleInfo(
                                title = collectionTitle,
                                subtitle = null,
                                brandImage = null,
                                type = TitleType.CAROUSEL,
                                articleInfo = info,
                            )
                        )
                    )
                )
            } else if (info.isInsideCollection && adjacentToPrevious && collectionTitle != null) {
                result.add(
                    listOf(
                        ItemInfo.Title(
                            TitleInfo(
                                title = collectionTitle,
                                subtitle = article.collectionSubtitle,
                                brandImage = article.collectionIconAsset,
                                type = TitleType.COLLECTION,
                                articleInfo = info,
                            )
                        )
                    )
                )
            } else if (info.isInsideSmallGroup && listGroupTitle != null) {
                result.add(
                    listOf(
                        ItemInfo.Title(
                            TitleInfo(
                                title = listGroupTitle,
                                brandImage = null,
                                subtitle = null,
                                type = TitleType.SMALL_LIST_GROUP,
                                articleInfo = info,
                            )
                        )
                    )
                )
            }
            previousArticle = info.article
        }
        result.add(items)
    }

    return result
}

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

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
     * Layout is recomputed from scratch whenever new modifiers are found. Each kind is added at
     * most once, so the recursion stops.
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
                val omitModifiers: List<ModifierType> = makeOmitAdjacentModifiers(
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

        // Once forced heights are applied, this returns here and does not derive them again, which
        // would recurse without end.
        if (modifiers.containsForceHeight) {
            return itemsInLists
        }

        // Forced heights start from here.
        val forceHeightSpecification: MutableList<ForceHeightItem> = mutableListOf()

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
                val article: NewsArticle? = articleInfo?.let {
                    it.article
                }
                (article != null && article.layoutStyle == item.listLayoutStyle &&
                          (!item.requireCollection || article.collectionTitle != null))
            })
        })

        // Forced heights are added to the modifiers already present, such as the omit modifiers,
        // so the second pass keeps both.
        if (forceHeightSpecification.isNotEmpty()) {
            val newModifiers = StylingLayoutModifiers(modifiers.modifiers + forceHeightSpecification)
            return process(itemInfos, specification, newModifiers)
        }

        return itemsInLists
    }
}

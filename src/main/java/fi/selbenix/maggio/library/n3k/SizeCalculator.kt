/*
 * Turns a list of feed items (articles, section titles and banner ads) into sized display items by
 * choosing a layout for each one and evaluating that layout's expression-driven node tree against
 * a per-item namespace. displayItems first resolves layouts and then sizes the items in input
 * order. Each sized item's local names are appended to a shared previous list, which every later
 * item can read. Each node kind goes through a wrapper that pushes log context and runs an
 * evaluator object in a pooled evaluation context; the wrapper turns an Exception into a warning
 * and drops only that node. Helper methods convert evaluated values into paddings, colors,
 * gradients and styled Android spannable text, including date, number and joined-list formatting.
 * The companion make builds the fonts, the layout selector and the constant namespace that one
 * instance shares across all items.
 */
package fi.selbenix.maggio.library.n3k

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import fi.joroistenlehti.R
import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import java.text.NumberFormat
import java.util.Date
import kotlin.math.roundToInt
import java.util.Calendar

/**
 * Holds every collaborator the sizing steps use. constantNamespace is the base layer combined into
 * each per-item namespace. The evaluation-context pool and the number formatter are per-instance
 * state that all calls on the instance share.
 */
class SizeCalculator(
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val clock: Clock,
    val dateFormatters: DateFormatters,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val savedArticles: SavedArticles,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace,
) {
    /**
     * Pairs a sized item with its namespace's local values. displayItems appends those values to
     * the previous list, so items sized later can read what earlier items defined.
     */
    data class SizingResult(val item: SizedItem, val names: Map<String, Any?>)

    fun displayItems(
        itemInfos: List<ItemInfo>,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<SizedItem> {
        /**
         * First pass: resolve a layout for every item. Ignore drops the item silently. NotFound
         * drops it after a warning whose context depends on the item kind, so a missing layout
         * removes only that item and never stops the rest of the list.
         */
        val infoLayouts = itemInfos.mapNotNull { itemInfo ->
            when (val selectedLayout = layoutSelector.layout(itemInfo, constantNamespace)) {
                is SelectedLayout.Layout -> Pair(itemInfo, selectedLayout.itemLayout)
                is SelectedLayout.Ignore -> null
                is SelectedLayout.NotFound -> {
                    when (itemInfo) {
                        is ItemInfo.Article -> {
                            // An article without a title is logged with a placeholder instead of a
                            // null title.
                            val title = itemInfo.info.article.title ?: "(no title)"
                            log.warn(
                                "Couldn't find layout for article",
                                additionalContext = mapOf(
                                    "title" to title,
                                    "guid" to itemInfo.info.article.id,
                                ),
                            )
                        }
                        is ItemInfo.Title -> {
                            log.warn(
                                "Couldn't find layout for title",
                                additionalContext = mapOf(
                                    "title" to itemInfo.info.title,
                                ),
                            )
                        }
                        is ItemInfo.BannerAd -> {
                            log.warn(
                                "Couldn't find layout for banner ad",
                                additionalContext = mapOf(
                                    "id" to itemInfo.info.bannerAd.id,
                                ),
                            )
                        }
                    }
                    // Returning null inside mapNotNull removes the item from infoLayouts, so the
                    // second pass never sees it.
                    null
                }
            }
        }

        /**
         * This single growing list is handed to every namespace built in displayItem, so item N
         * sees the entries of all items sized successfully before it. Dropped items add nothing.
         * With inputs A, B (no layout) and C, the list seen by C holds one entry, A's, so its
         * indexes do not match input positions.
         */
        val previous = mutableListOf<Map<String, Any?>>()
        /**
         * Second pass, in input order. The order matters because each item's namespace sees only
         * the previous entries appended so far.
         */
        return infoLayouts.mapNotNull { (info, layout) ->
            val sizingResult = displayItem(layoutModifiers, info, layout, previous)
            if (sizingResult != null) {
                // For articles, the raw NewsArticle is stored under "article" in a copy made by
                // toMutableMap, replacing any local name with that key, while the namespace's own
                // map stays unchanged. Titles and banner ads pass their names unchanged.
                val nextPrevious = when (info) {
                    is ItemInfo.Article -> {
                        sizingResult.names.toMutableMap().apply {
                            this["article"] = info.info.article
                        }
                    }

                    else -> sizingResult.names
                }
                // Appended only after sizing succeeds, so a failed item stays invisible to later
                // items.
                previous.add(nextPrevious)
                sizingResult.item
            } else {
                null
            }
        }
    }

    /**
     * Pool of reusable contexts taken and returned by inContextWithNamespace. It starts empty and
     * grows only when nested evaluations need several contexts at once.
     */
    private var evaluationContexts = mutableListOf<MutableNamespaceContext>()

    /**
     * Created once at construction with the locale current at that moment. With zero fraction
     * digits and grouping on, the Long 1234567 formats as "1,234,567" under an English locale; the
     * grouping character follows the locale.
     */
    private val numberFormatter = NumberFormat.getInstance(LocaleContextHolder.INSTANCE.localeContext.locale).apply {
        maximumFractionDigits = 0
        isGroupingUsed = true
    }

    /**
     * Builds the per-item namespace, evaluates the layout's column span, turns it into an
     * available width, and sizes the layout's root styling node. Returns null when the span cannot
     * be evaluated or the root node fails, which makes displayItems skip the item and leave
     * previous unchanged.
     */
    private fun displayItem(
        layoutModifiers: StylingLayoutModifiers,
        info: ItemInfo,
        layout: ItemLayout,
        previous: List<Map<String, Any?>>,
    ): SizingResult? {
        return when (info) {
            is ItemInfo.Article -> {
                val title = info.info.article.title ?: "(no title)"
                // Pushed before any evaluation and popped in the finally block, so warnings raised
                // anywhere while sizing this article carry its title and guid. The log context
                // stack stays balanced even when sizing throws.
                log.addContext(
                    map = mapOf(
                        "title" to title,
                        "guid" to info.info.article.id,
                    ),
                )
                try {
                    val articleWrapper = EvaluationNamespaceArticleWrapper(info.info.article)
                    val articleInfoWrapper = info.info
                    // Combines the shared constant names with a self map for this item. The map
                    // built here is what modifySelf later edits. Only articles expose article,
                    // articleInfo and assetPackImages, and only here is previous wrapped in
                    // EvaluationNamespaceCollectionWrapper; the other item kinds put the raw list
                    // under that name.
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf(
                            "self" to mapOf<String, Any>(
                                "article" to articleWrapper,
                                "articleInfo" to articleInfoWrapper,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess,
                                    scaler,
                                ),
                                "previous" to EvaluationNamespaceCollectionWrapper(previous),
                                "savedArticles" to savedArticles,
                            ),
                        ),
                    )

                    // A null span has already been logged by layoutColumnSpan; the article is then
                    // dropped without sizing its content.
                    val columnSpan = layoutColumnSpan(layout, namespace)
                    if (columnSpan != null) {
                        val availableWidth = screenLayouter.availableWidth(columnSpan)

                        // Root width starts as null. Height comes from layoutModifiers keyed by
                        // the article's uuid, so among the three item kinds only articles can have
                        // a forced root height.
                        val item = stylingItem(
                            node = layout.content,
                            info = info,
                            width = null,
                            availableWidth = availableWidth,
                            height = layoutModifiers.forcedHeight(info.info.article.uuid()),
                            columnSpan = columnSpan,
                            layoutModifiers = layoutModifiers,
                            namespace = namespace,
                        )
                        if (item != null) {
                            // names is the namespace's local values after evaluation, so names
                            // that expressions defined while sizing this item reach later items
                            // through previous.
                            SizingResult(
                                item = SizedItem.Article(
                                    ArticleItem(
                                        articleInfo = info.info,
                                        displayItem = item,
                                    ),
                                ),
                                names = namespace.allLocalValues,
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.Title -> {
                // Title items follow the same steps as articles. Their self map holds titleInfo
                // instead of article data, and their root is never given a forced height.
                log.addContext(
                    map = mapOf(
                        "title" to info.info.title,
                        "type" to info.info.type,
                    ),
                )
                try {
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf(
                            "self" to mapOf<String, Any>(
                                "titleInfo" to info.info,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess,
                                    scaler,
                                ),
                                "previous" to previous,
                                "savedArticles" to savedArticles,
                            ),
                        ),
                    )

                    val columnSpan = layoutColumnSpan(layout, namespace)
                    if (columnSpan != null) {
                        val availableWidth = screenLayouter.availableWidth(columnSpan)

                        val item = stylingItem(
                            node = layout.content,
                            info = info,
                            width = null,
                            availableWidth = availableWidth,
                            height = null,
                            columnSpan = columnSpan,
                            layoutModifiers = layoutModifiers,
                            namespace = namespace,
                        )
                        if (item != null) {
                            SizingResult(
                                item = SizedItem.Title(
                                    TitleItem(
                                        titleInfo = info.info,
                                        displayItem = item,
                                    ),
                                ),
                                names = namespace.allLocalValues,
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.BannerAd -> {
                // Banner ads push no log context and get the smallest self map: only root,
                // previous and savedArticles besides the constant names. Their layout expressions
                // therefore have no item data or asset images to read.
                val namespace = SplitNamespace(
                    constantNamespace,
                    mapOf(
                        "self" to mapOf<String, Any>(
                            "root" to screenLayouter,
                            "previous" to previous,
                            "savedArticles" to savedArticles,
                        ),
                    ),
                )

                // Same rule as the other kinds: a span that cannot be evaluated drops the banner
                // ad.
                val columnSpan = layoutColumnSpan(layout, namespace)
                if (columnSpan != null) {
                    val availableWidth = screenLayouter.availableWidth(columnSpan)

                    val item = stylingItem(
                        node = layout.content,
                        info = info,
                        width = null,
                        availableWidth = availableWidth,
                        height = null,
                        columnSpan = columnSpan,
                        layoutModifiers = layoutModifiers,
                        namespace = namespace,
                    )
                    if (item != null) {
                        SizingResult(
                            item = SizedItem.BannerAd(
                                BannerAdItem(
                                    bannerAdInfo = info.info,
                                    displayItem = item,
                                ),
                            ),
                            names = namespace.allLocalValues,
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    /**
     * Recursive dispatcher over layout nodes. Every node kind yields a list so that containers can
     * concatenate their children. The single-item builders return null on failure, which becomes
     * an empty list here, so one broken node removes only itself from its parent.
     */
    internal fun displayItem(
        node: LayoutNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        return when (node) {
            is LayoutNode.StylingContent -> {
                // Nested styling nodes always get a null height; a forced height is applied only
                // to an item's root through the private displayItem.
                val item = stylingItem(
                    node = node.node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    height = null,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.ContainerContent -> {
                // Containers already return a list and are flattened into the parent's result
                // rather than wrapped.
                containerItem(
                    containerNode = node.node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
            }

            is LayoutNode.Text -> {
                val item = textItem(
                    node = node.node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.ForEach -> {
                // ForEach receives no width, only the available width, unlike text, styling,
                // fragment and image nodes.
                val item = forEachItem(
                    node = node.node,
                    info = info,
                    availableWidth = availableWidth,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.Fragment -> {
                val item = fragmentItem(
                    node = node.node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.Image -> {
                val item = imageItem(
                    node = node.node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.Rectangle -> {
                // Rectangles receive only the node, the available width and the namespace: no item
                // info, width or layout modifiers.
                val item = rectangleItem(
                    node = node.node,
                    availableWidth = availableWidth,
                    namespace = namespace,
                )
                if (item != null) {
                    listOf(item)
                } else {
                    listOf()
                }
            }

            is LayoutNode.Spacer -> listOf(DisplayItem.Spacer)
        }
    }

    /**
     * Passes the item's self map to ThrowingTextItemNamespace, built from the current sizes, and
     * then runs ThrowingTextItemEvaluator in a pooled context. The width argument reaches both
     * objects as availableHeight. Exceptions are not caught here; they propagate to textItem.
     */
    @SuppressLint("WrongConstant")
    private fun throwingTextItem(
        node: TextNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Text? {
        namespace.modifySelf(
            ThrowingTextItemNamespace(
                availableHeight = width,
                availableWidth = availableWidth,
            ),
        )

        // The evaluator receives this calculator and the same namespace, so it can use the
        // internal helpers and sees whatever modifySelf just wrote.
        return inContextWithNamespace(
            namespace,
            ThrowingTextItemEvaluator(
                node = node,
                calculator = this,
                namespace = namespace,
                itemInfo = info,
                availableHeight = width,
                availableWidth = availableWidth,
            ),
        )
    }

    /**
     * Error boundary for text nodes. It logs the id and source, with placeholders when they are
     * null. Any Exception from evaluation becomes a warning and a null result, which displayItem
     * turns into an empty list. The context is popped in finally on every path.
     */
    internal fun textItem(
        node: TextNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Text? {
        log.addContext(
            map = mapOf(
                "text.id" to (node.id ?: "(no id)"),
                "text.source" to (node.source ?: ""),
            ),
        )
        // The return inside try still runs the finally block, so the context pushed above is
        // always removed.
        try {
            return throwingTextItem(
                node = node,
                info = info,
                width = width,
                availableWidth = availableWidth,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn(
                "Error processing text",
                exception,
                additionalContext = mapOf(
                    "node" to node,
                ),
            )
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Same sequence as the text variant: edit the self map for the current sizes, then evaluate.
     * height is handed on as forceHeight, which the evaluator receives alongside columnSpan and
     * layoutModifiers.
     */
    private fun throwingStylingItem(
        node: StylingContentNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        height: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        namespace.modifySelf(
            ThrowingStylingNamespaceFunction(
                availableHeight = width,
                availableWidth = availableWidth,
            ),
        )

        return inContextWithNamespace(
            namespace,
            ThrowingStylingItemEvaluator(
                node = node,
                calculator = this,
                namespace = namespace,
                forceHeight = height,
                availableWidth = availableWidth,
                itemInfo = info,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
            ),
        )
    }

    /**
     * Error boundary for styling nodes. When the node is an item's root, a null result here makes
     * the private displayItem drop the whole item.
     */
    internal fun stylingItem(
        node: StylingContentNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        height: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        // Only content.id is added here, so the matching popContext in finally removes exactly
        // this key's context.
        log.addContextKey("content.id", node.id ?: "(no id)")
        try {
            return throwingStylingItem(
                node = node,
                info = info,
                width = width,
                availableWidth = availableWidth,
                height = height,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn("Error processing styling node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Edits the self map with the available width only, then runs ThrowingRectangleItemFunction in
     * a pooled context.
     */
    private fun throwingRectangleItem(
        node: RectangleNode,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Rectangle? {
        namespace.modifySelf(
            ThrowingRectangleNamespaceFunction(
                availableWidth = availableWidth,
            ),
        )

        return inContextWithNamespace(
            namespace = namespace,
            block = ThrowingRectangleItemFunction(
                node = node,
                calculator = this,
                availableWidth = availableWidth,
                namespace = namespace,
            ),
        )
    }

    /**
     * Error boundary for rectangles: any Exception becomes a warning and null, and the context
     * keyed by rectangle.id is popped in finally.
     */
    private fun rectangleItem(
        node: RectangleNode,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Rectangle? {
        log.addContextKey("rectangle.id", node.id ?: "(no id)")
        try {
            return throwingRectangleItem(
                node = node,
                availableWidth = availableWidth,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn("Error processing rectangle node")
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Unlike text, styling and rectangle nodes, ForEach does not call modifySelf before
     * evaluating; SizeCalculatorForEachItem runs directly in a pooled context.
     */
    private fun throwingForEachItem(
        node: ForEachNode,
        info: ItemInfo,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        return inContextWithNamespace(
            namespace = namespace,
            block = SizeCalculatorForEachItem(
                node = node,
                calculator = this,
                itemInfo = info,
                columnSpan = columnSpan,
                namespace = namespace,
                availableWidth = availableWidth,
                layoutModifiers = layoutModifiers,
            ),
        )
    }

    /**
     * Error boundary for ForEach nodes; the node's source is the log key, so warnings show which
     * collection expression failed.
     */
    private fun forEachItem(
        node: ForEachNode,
        info: ItemInfo,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        log.addContextKey("forEach.source", node.source)
        try {
            return throwingForEachItem(
                node = node,
                info = info,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn("Error processing foreach node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Runs SizeCalculatorFragmentItem in a pooled context without editing the self map first. The
     * width argument reaches it as availableHeight.
     */
    private fun throwingFragmentItem(
        node: FragmentNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        return inContextWithNamespace(
            namespace = namespace,
            block = SizeCalculatorFragmentItem(
                node = node,
                calculator = this,
                itemInfo = info,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                availableHeight = width,
                namespace = namespace,
            ),
        )
    }

    /**
     * Error boundary for fragment nodes, keyed by the fragment's source in the log context.
     */
    private fun fragmentItem(
        node: FragmentNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        log.addContextKey("fragment.source", node.source)
        try {
            return throwingFragmentItem(
                node = node,
                info = info,
                width = width,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn("Error processing fragment node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Evaluates children in order with the same namespace, width, span and modifiers, and
     * concatenates their lists. Empty content yields an empty list. Children share the namespace
     * object, so self-map edits made while evaluating one child are still present when the next
     * child is evaluated.
     */
    private fun containerItem(
        containerNode: ContainerContentNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        val items = mutableListOf<DisplayItem>()
        for (node in containerNode.content) {
            items.addAll(
                displayItem(
                    node = node,
                    info = info,
                    width = width,
                    availableWidth = availableWidth,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                ),
            )
        }
        return items
    }

    /**
     * Runs ThrowingImageItemFunction in a pooled context without a modifySelf step. The width
     * argument reaches it as availableHeight.
     */
    private fun throwingImageItem(
        node: ImageNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {
        return inContextWithNamespace(
            namespace = namespace,
            block = ThrowingImageItemFunction(
                node = node,
                calculator = this,
                namespace = namespace,
                itemInfo = info,
                availableWidth = availableWidth,
                availableHeight = width,
                layoutModifiers = layoutModifiers,
            ),
        )
    }

    /**
     * Error boundary for images. The whole node is added to the log context along with its id and
     * source, so warnings raised during evaluation can show the full node.
     */
    private fun imageItem(
        node: ImageNode,
        info: ItemInfo,
        width: Double?,
        availableWidth: Double,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {
        log.addContext(
            map = mapOf(
                "image.id" to (node.id ?: "(no id)"),
                "image.source" to node.source,
                "node" to node,
            ),
        )
        try {
            return throwingImageItem(
                node = node,
                info = info,
                width = width,
                availableWidth = availableWidth,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        } catch (exception: Exception) {
            log.warn("Error processing image node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Taking the context out of the pool while block runs means that a nested call made from
     * inside block gets a different context or a new one. Inner evaluation therefore never
     * replaces the namespace of the context an outer evaluation is still using.
     */
    private fun <T> inContextWithNamespace(
        namespace: EvaluationNamespace,
        block: (EvaluationContext) -> T,
    ): T {
        // Reuse a pooled MutableNamespaceContext where possible instead of allocating one per call
        val context = evaluationContexts.removeLastOrNull()?.apply {
            this.namespace = namespace
        } ?: makeMutableNamespaceContext(namespace)
        val item = block(context)
        // Reset before returning the context to the pool, so a pooled context does not keep the
        // finished item's namespace reachable, and the next caller sets its own namespace before
        // use.
        context.namespace = EmptyNamespace
        evaluationContexts.add(context)

        return item
    }

    /**
     * Fresh, non-pooled context for one-off evaluations: column span, the evaluate helpers,
     * paddings, date formatting and joins. Each call allocates a new DefaultContext over the given
     * namespace.
     */
    private fun makeEvaluationContext(namespace: EvaluationNamespace): EvaluationContext {
        return DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics,
        )
    }

    /**
     * Used only when the pool is empty; the new context joins the pool once its first block
     * returns.
     */
    private fun makeMutableNamespaceContext(namespace: EvaluationNamespace): MutableNamespaceContext {
        return MutableNamespaceContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics,
        )
    }

    /**
     * Evaluates the layout's columnSpan expression and rounds it to an Int with roundToInt, where
     * ties round up: 2.4 gives 2 and 2.5 gives 3. A null result, a value asDouble cannot convert,
     * or a thrown Exception is logged and yields null, which drops the item. The expression
     * context is popped in finally, including on the early return.
     */
    private fun layoutColumnSpan(
        layout: ItemLayout,
        namespace: EvaluationNamespace,
    ): Int? {
        log.addContextKey("expression", layout.content.columnSpan)
        try {
            val context = makeEvaluationContext(namespace = namespace)
            val evaluate = evaluate(
                expression = layout.content.columnSpan,
                context = context,
            )
            if (evaluate != null) {
                val doubleValue = asDouble(evaluate)
                if (doubleValue != null) {
                    // The return runs the finally block first, so the expression context is popped
                    // before the span reaches the caller.
                    return doubleValue.roundToInt()
                } else {
                    log.warn(
                        "Could not cast column span value to double",
                        additionalContext = mapOf(
                            "value" to evaluate,
                        ),
                    )
                }
            } else {
                log.warn("Null value for columnSpan")
            }
        } catch (exception: Exception) {
            log.warn(
                message = "Error evaluating columnSpan",
                tr = exception,
            )
        } finally {
            log.popContext()
        }

        return null
    }

    /**
     * Adds log context for a required evaluation: nodeValue and field are used only in the
     * warning. The error is logged and then rethrown, so the surrounding node wrapper still drops
     * the node. The inner call with named arguments resolves to the requireEvaluate overload
     * taking expression and context, not to this method.
     */
    internal fun <Node : Any> requireEvaluate(node: ExpressionTreeNode, nodeValue: Node, field: String, namespace: EvaluationNamespace): Any {
        try {
            return requireEvaluate(
                expression = node,
                context = makeEvaluationContext(
                    namespace = namespace,
                ),
            )
        } catch (exception: Exception) {
            log.warn(
                message = "Evaluation error",
                tr = exception,
                additionalContext = mapOf(
                    "node" to nodeValue,
                    "field" to field,
                    "expression" to node,
                ),
            )
            throw exception
        }
    }

    /**
     * Like requireEvaluate, but an absent expression returns null without evaluating, and a null
     * result is passed through as null. This method catches Throwable rather than Exception, logs
     * it and rethrows it unchanged.
     */
    internal fun <Node : Any> optionalEvaluate(node: ExpressionTreeNode?, nodeValue: Node, field: String, namespace: EvaluationNamespace): Any? {
        if (node == null) {
            return null
        }

        try {
            return evaluate(
                expression = node,
                context = makeEvaluationContext(
                    namespace = namespace,
                ),
            )
        } catch (exception: Throwable) {
            log.warn(
                message = "Evaluation error",
                tr = exception,
                additionalContext = mapOf(
                    "node" to nodeValue,
                    "field" to field,
                    "expression" to node,
                ),
            )
            throw exception
        }
    }

    /**
     * A fixed value is scaled by its unit through the scaler. An expression is evaluated in a
     * fresh context and converted with forceAsDouble.
     */
    private fun padding(padding: ParsedPadding, namespace: EvaluationNamespace): Double {
        return when (padding) {
            is ParsedPadding.Value -> scaler.scale(padding.amount, padding.unit)
            is ParsedPadding.Expression -> {
                val context = makeEvaluationContext(namespace)
                // forceAsDouble is applied only to a non-null result. A null result logs a warning
                // and yields 0.0, so a padding expression that evaluates to nothing gives zero
                // padding instead of failing the node.
                evaluate(padding.expr, context)?.let(::forceAsDouble) ?: run {
                    log.warn(
                        "Nil value for padding expression, returning 0",
                        additionalContext = mapOf(
                            "expression" to padding.expr,
                        ),
                    )
                    0.0
                }
            }
        }
    }

    /**
     * Converts each padding form into EdgeInsets. Single gives the same value on all four sides;
     * Directional gives one horizontal and one vertical value; AllSides evaluates each side
     * separately, in the order top, right, bottom, left.
     */
    internal fun edgeInsets(padding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets {
        return when (padding) {
            is ElementPadding.Single -> {
                val pad = padding(padding.padding, namespace)
                EdgeInsets.uniform(pad)
            }

            is ElementPadding.Directional -> {
                val horizontal = padding(padding.horizontal, namespace)
                val vertical = padding(padding.vertical, namespace)
                EdgeInsets.directional(
                    horizontal = horizontal,
                    vertical = vertical,
                )
            }

            is ElementPadding.AllSides -> {
                val top = padding(padding.top, namespace)
                // The right value is held as trailing and the left value as leading, then passed
                // back to EdgeInsets as right and left respectively.
                val trailing = padding(padding.right, namespace)
                val bottom = padding(padding.bottom, namespace)
                val leading = padding(padding.left, namespace)
                EdgeInsets(
                    top = top,
                    left = leading,
                    bottom = bottom,
                    right = trailing,
                )
            }
        }
    }

    /**
     * Normalizes any supported color value into light and dark variants. An Int or a Color is used
     * for both modes, while ColorVariants is mapped by specColors. Any other value, including
     * null, logs a warning (null appears as "(null)") and returns null.
     */
    internal fun color(value: Any?): DisplayColorVariants? {
        return when (value) {
            is DisplayColorVariants -> value
            is Int -> {
                DisplayColorVariants(
                    light = value,
                    dark = value,
                )
            }
            is ColorVariants -> {
                DisplayColorVariants.specColors(value)
            }
            is Color -> {
                DisplayColorVariants(
                    light = value.asColorInt,
                    dark = value.asColorInt,
                )
            }
            else -> {
                log.warn(
                    message = "Can't convert a value to a color",
                    additionalContext = mapOf(
                        "value" to (value ?: "(null)"),
                    ),
                )
                null
            }
        }
    }

    /**
     * Resolves every gradient stop's color through the namespace and converts it with color(). A
     * missing value throws InvalidColorException carrying the stop, and an unconvertible value
     * throws one carrying the value. Locations are read from the same stops in the same order, so
     * colors[i] always pairs with locations[i].
     */
    internal fun displayGradient(
        gradient: ParsedGradient,
        namespace: SplitNamespace,
    ): DisplayGradient {
        val colors = gradient.colors.map { color ->
            val value = namespace.value(color.color)
            value ?: throw InvalidColorException(color)
            color(value) ?: throw InvalidColorException(value)
        }
        return DisplayGradient(
            startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint),
            endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint),
            type = DisplayGradientType.fromGradientKind(gradient.kind),
            colors = colors,
            locations = gradient.colors.map { it.position },
        )
    }

    /**
     * Formats a Date through dateFormatters with isDateOnlyDate always false, unlike formatText,
     * which checks isDateOnly. Any Throwable is logged with the format reference and turned into
     * null.
     */
    private fun formatDate(date: Date, formatReference: String, namespace: EvaluationNamespace): String? {
        try {
            val context = makeEvaluationContext(
                namespace = namespace,
            )
            return dateFormatters.formatDate(
                date = date,
                isDateOnlyDate = false,
                formatReference = formatReference,
                context = context,
            )
        } catch (e: Throwable) {
            log.warn(
                message = "Failed to format date",
                tr = e,
                additionalContext = mapOf("formatReference" to formatReference),
            )
            return null
        }
    }

    /**
     * Formats an article's publication date, adding the updated date when the article has one.
     * Returns null when the main date text is null or empty, which spannableString treats as a
     * failure.
     */
    private fun formatText(article: NewsArticle, formatReference: String, namespace: EvaluationNamespace): String? {
        // This exact reference bypasses dateFormatters and uses articleDateFormatter on the whole
        // article.
        if (formatReference == "builtin.newsDateFormat") {
            return articleDateFormatter.formatDate(article)
        }

        // A missing date returns an empty string rather than null, so spannableString builds an
        // empty text instead of logging a failure.
        val date = article.date
            ?: return ""

        val context = makeEvaluationContext(
            namespace = namespace,
        )
        // Formatting errors become "", which the check below turns into null.
        val dateText = try {
            dateFormatters.formatDate(
                date = date,
                isDateOnlyDate = date.isDateOnly(),
                formatReference = formatReference,
                context = context,
            )
        } catch (e: Throwable) {
            log.warn(
                message = "Error formatting date",
                tr = e,
            )
            ""
        }
        if (dateText.isNullOrEmpty()) {
            return null
        }

        // Stays "" unless an updated date exists and formats successfully; an empty value means no
        // update text is shown.
        var updatedDateText: CharSequence = ""
        try {
            val updatedDate = article.updatedDate
            if (updatedDate != null) {
                // The same format reference is evaluated with extra names isUpdateDate = true and
                // articleDate, so one format expression can render the updated date differently
                // and refer to the original date. A null result is treated as "".
                updatedDateText = dateFormatters.formatDate(
                    date = updatedDate,
                    isDateOnlyDate = updatedDate.isDateOnly(),
                    formatReference = formatReference,
                    context = makeEvaluationContext(
                        namespace = SplitNamespace(
                            namespace,
                            mapOf(
                                "isUpdateDate" to true,
                                "articleDate" to date,
                            ),
                        ),
                    ),
                ) ?: ""
            }
        } catch (e: Throwable) {
            log.warn(
                message = "Error formatting updated date",
                tr = e,
            )
        }

        // Update text is added only when it is non-empty and differs from the main text. If both
        // dates format to the same text, only that text is returned once.
        val outputText = if (updatedDateText.isNotEmpty() && updatedDateText != dateText) {
            // Fills the localized placeholder string with the main date text first and the updated
            // date text second.
            LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_news_updated_data_placeholder, dateText, updatedDateText)
        } else {
            dateText
        }

        return outputText
    }

    /**
     * Thin wrapper around evaluate with the arguments in context-first order.
     */
    private fun spannableStringEvaluate(context: EvaluationContext, node: ExpressionTreeNode): Any? {
        return evaluate(node, context)
    }

    /**
     * Builds styled text for one text node: resolve a style, evaluate and format the source, then
     * attach alignment, typeface, size, color and an optional link across the whole text. Returns
     * null, usually after a warning, whenever a step fails. context is used for expression
     * evaluation, while date and article formatting build fresh contexts from namespace.
     */
    internal fun spannableString(
        node: TextNode,
        context: EvaluationContext,
        namespace: SplitNamespace,
        defaultStyle: DisplayTextStyle?,
    ): SpannableString? {
        // A node without a source returns null without any warning.
        val value = node.source ?: return null
        // A style expression that evaluates to null ends here with null, even when defaultStyle is
        // given; defaultStyle is used only when the expression yields a value of an unrecognized
        // type.
        val textStyleValue = spannableStringEvaluate(context, node.textStyle) ?: run {
            log.warn(
                message = "No text style found",
                additionalContext = mapOf("expression" to node.textStyle),
            )
            return null
        }
        // Order of precedence: a wrapped style's textStyle, then a raw TextStyle converted by
        // DisplayTextStyle.make, then an existing DisplayTextStyle, then defaultStyle.
        val textStyle = (textStyleValue as? EvaluationNamespaceTextStyleWrapper)?.textStyle
            ?: (textStyleValue as? TextStyle)?.let { DisplayTextStyle.make(it, log, typefaceMetrics, context) }
            ?: (textStyleValue as? DisplayTextStyle)
            ?: defaultStyle
            ?: run {
                log.warn(
                    message = "No text style found",
                    additionalContext = mapOf("expression" to node.textStyle),
                )
                return null
            }
        val evaluateValue = spannableStringEvaluate(context, value)
        val format = node.format
        // With a format, the type of the evaluated value chooses the path: Date goes through
        // formatDate, an article wrapper through formatText, and Long through numberFormatter.
        // Anything else is logged and rejected.
        val text = if (format != null) {
            if (evaluateValue is Date) {
                formatDate(evaluateValue, format, namespace) ?: run {
                    log.warn(
                        message = "Failed to format date",
                        additionalContext = mapOf("date" to evaluateValue, "format" to format),
                    )
                    return null
                }
            } else if (evaluateValue is EvaluationNamespaceArticleWrapper) {
                formatText(evaluateValue.article, format, namespace) ?: run {
                    log.warn(
                        message = "Failed to format text",
                        additionalContext = mapOf("article" to evaluateValue.article, "format" to format),
                    )
                    return null
                }
            } else if (evaluateValue is Long) {
                // Only Long is accepted here; an Int or Double source with a format goes to the
                // unsupported-type branch.
                numberFormatter.format(evaluateValue)
            } else {
                log.warn("Unsupported format source value type", additionalContext = mapOf("sourceValue" to (evaluateValue ?: "(null)")))
                return null
            }
        } else {
            // Without a format, only a String is accepted; any other type returns null with no
            // warning.
            evaluateValue as? String ?: return null
        }

        // A builder is used so spans can be attached step by step before the result is copied into
        // an immutable SpannableString.
        val spannable = SpannableStringBuilder(text)

        // Apply span(s) to entire range
        spannable.setSpan(
            AlignmentSpan.Standard(textStyle.alignment.layoutAlignment),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        spannable.setSpan(
            CustomTypefaceSpan(textStyle.font.fontDescriptor.typeface),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        // The scaled size is truncated by toInt, so 17.8 becomes 17 pixels.
        spannable.setSpan(
            AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(textStyle.font.fontDescriptor.size).toInt()),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        // Any color mode other than LIGHT uses the dark variant.
        val color = if (viewInfo.colorMode == ColorMode.LIGHT) {
            textStyle.color.light
        } else {
            textStyle.color.dark
        }

        spannable.setSpan(
            ForegroundColorSpan(color),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        val textLink = node.link
        if (textLink != null) {
            val evaluatedLink = spannableStringEvaluate(context, textLink)
            // A link expression that does not evaluate to a String is ignored silently, and the
            // text stays unclickable.
            val link = if (evaluatedLink is String) evaluatedLink else null

            if (link != null) {
                spannable.setSpan(
                    CustomClickableSpan(link),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }

        // The copy keeps all attached spans.
        return SpannableString(spannable)
    }

    /**
     * Evaluates a source list and renders the join's each nodes once per element, with a separator
     * between elements. Returns null when the source, the list check or the separator fails. A
     * source that evaluates to an empty list yields an empty SpannableString rather than null.
     */
    internal fun joinedText(
        join: TextNodeJoin,
        style: DisplayTextStyle,
        namespace: SplitNamespace,
    ): SpannableString? {
        val context = makeEvaluationContext(
            namespace = namespace,
        )
        val sourceValue = joinedTextEvaluate(
            context = context,
            node = join.source,
        )
        if (sourceValue == null) {
            log.warn("No source value found for text join")
            return null
        }

        // Only a List is accepted; any other value is logged together with the value and rejected.
        val sourceArray = sourceValue as? List<*>
        if (sourceArray == null) {
            log.warn("Text join source must be an array, was $sourceValue")
            return null
        }
        // The separator is evaluated once, before the loop, and reused for every gap.
        val separatorValue = joinedTextEvaluate(
            context = context,
            node = join.separator,
        )
        if (separatorValue == null) {
            log.warn("No separator value found for text join")
            return null
        }
        val spannable = SpannableStringBuilder("")

        // With source ["a", "b", "c"] and a separator of ", ", the separator is appended before
        // elements 1 and 2, giving "a, b, c" when each element renders as itself. Because
        // separators do not depend on output, an element that renders nothing still gets one: "a,
        // , c".
        sourceArray.forEachIndexed { index, value ->
            if (index > 0) {
                // The separator is rebuilt for every gap, so each gap gets its own span objects.
                val separatorString = joinedTextMakeSeparatorSpannableString(
                    separatorValue = separatorValue,
                    style = style,
                    sizeCalculator = this,
                )
                // A separator that cannot be converted aborts the whole join, not just this gap.
                if (separatorString == null) {
                    // Error already logged.
                    return null
                }
                spannable.append(separatorString)
            }

            namespace.set(name = "joinValue", value = value)

            // Log context is pushed only for non-null values, and the matching pop below uses the
            // same condition, keeping the stack balanced.
            if (value != null) {
                log.addContext(
                    mapOf(
                        "joinValue" to value,
                        "joinValue.type" to value.javaClass,
                    ),
                )
            }

            // Every node in each is rendered for the current element and appended in order; nodes
            // that produce null are skipped without a placeholder. The context created before the
            // loop was built from the same namespace object that joinValue was just written to.
            join.each.forEach { node ->
                log.addContext(
                    map = mapOf(
                        "join.node.source" to node.source.toString(),
                    ),
                )
                // style is passed as the default, so a node whose style expression yields an
                // unrecognized type falls back to the join's style.
                val spannableString = spannableString(
                    node = node,
                    context = context,
                    namespace = namespace,
                    defaultStyle = style,
                )
                if (spannableString != null) {
                    spannable.append(spannableString)
                }
                log.popContext()
            }

            if (value != null) {
                log.popContext()
            }
        }

        return SpannableString(spannable)
    }

    /**
     * Turns the evaluated separator into styled text. A SpannableString is used as is, keeping its
     * own spans. A String gets the same alignment, typeface, size and color spans as
     * spannableString applies, but no link. Any other type is logged and yields null.
     */
    private fun joinedTextMakeSeparatorSpannableString(
        separatorValue: Any,
        style: DisplayTextStyle,
        sizeCalculator: SizeCalculator,
    ): SpannableString? {
        return when (separatorValue) {
            is SpannableString -> separatorValue
            is String -> {
                val separatorString = SpannableString(separatorValue)
                separatorString.setSpan(
                    AlignmentSpan.Standard(style.alignment.layoutAlignment),
                    0,
                    separatorString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                separatorString.setSpan(
                    CustomTypefaceSpan(style.font.fontDescriptor.typeface),
                    0,
                    separatorString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                // The size is scaled to pixels and truncated by toInt, the same as in
                // spannableString.
                separatorString.setSpan(
                    AbsoluteSizeSpan(sizeCalculator.scaler.scaleTextSizeToPixels(style.font.fontDescriptor.size).toInt()),
                    0,
                    separatorString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                // Any mode other than LIGHT uses the dark variant, matching spannableString.
                val color = if (sizeCalculator.viewInfo.colorMode == ColorMode.LIGHT) {
                    style.color.light
                } else {
                    style.color.dark
                }
                separatorString.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    separatorString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                separatorString
            }
            else -> {
                sizeCalculator.log.warn("Text join separator must be a string or an attributed string, was $separatorValue")
                null
            }
        }
    }

    /**
     * Thin wrapper around evaluate with the arguments in context-first order.
     */
    private fun joinedTextEvaluate(context: EvaluationContext, node: ExpressionTreeNode): Any? {
        return evaluate(node, context)
    }

    companion object {
        /**
         * Builds the dependencies derived from the layout specification and returns a ready
         * calculator. Fonts are created from the spec's fonts, and the rounder comes from
         * screenLayouter.makeRounder.
         */
        fun make(
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            clock: Clock,
            dateFormatters: DateFormatters,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
        ): SizeCalculator {
            val fonts = Fonts(layoutSpec.fonts)
            // The selector gets its own DefaultContext over EmptyNamespace, so it carries neither
            // item names nor the constant names built below.
            val layoutSelector = LayoutSelector(
                layoutSpec,
                log,
                SizeCalculatorLayoutSelector(
                    context = DefaultContext(
                        assetAccess = assetAccess,
                        dateFormatters = dateFormatters,
                        fonts = fonts,
                        scaler = scaler,
                        namespace = EmptyNamespace,
                        typefaceMetrics = typefaceMetrics,
                    ),
                ),
                screenLayouter,
            )

            val backgroundColor = screenLayouter.backgroundColor
            // Constant names are built once per calculator, using the screen's background color
            // variants. They are wrapped in MapNamespace as constantNamespace, which every
            // per-item namespace then combines with its own self map.
            val names = makeStandardNames(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                log = log,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                variants = backgroundColor,
            )

            return SizeCalculator(
                articleDateFormatter = articleDateFormatter,
                assetAccess = assetAccess,
                clock = clock,
                dateFormatters = dateFormatters,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                rounder = screenLayouter.makeRounder(),
                savedArticles = savedArticles,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                constantNamespace = MapNamespace(names),
                viewInfo = viewInfo,
            )
        }
    }
}

/**
 * Decides whether a conditional node is included. A missing condition means include. An evaluation
 * Exception is logged with the condition and means exclude, so a failing condition hides content
 * instead of failing its parent.
 */
fun evaluateIncludeIf(
    includeIf: ExpressionTreeNode?,
    log: StylingLog,
    context: EvaluationContext,
): Boolean {
    if (includeIf == null) {
        return true
    }
    return try {
        evaluateConditional(includeIf, context)
    } catch (e: Exception) {
        log.warn("Error evaluating includeIf", e, mapOf("conditional" to includeIf))
        false
    }
}

/**
 * True when the time of day, read through a Calendar in the default time zone, is exactly
 * 00:00:00; milliseconds are not checked. A value at 00:00:30 returns false. formatText passes the
 * result on as isDateOnlyDate.
 */
fun Date.isDateOnly(): Boolean {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val hour = calendar[Calendar.HOUR_OF_DAY]
    val minute = calendar[Calendar.MINUTE]
    val second = calendar[Calendar.SECOND]
    return hour == 0 && minute == 0 && second == 0
}

/**
 * Looks up "self" and passes it to modify only when it is a MutableMap. A missing or differently
 * typed entry skips modify silently. Because generics are erased, the cast checks only that the
 * value is a map, not its key or value types.
 */
fun <NS : EvaluationNamespaceWritable> NS.modifySelf(modify: (MutableMap<String, Any>) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    modify(this["self"] as? MutableMap<String, Any> ?: return)
}

/*
 * Computes layout frames for feed items (articles, section titles, banner ads) and groups them
 * into rows. position walks the items, moving a running point by row and column, builds a per-item
 * namespace holding "self" plus every display item with an id, and dispatches through
 * DisplayItem.position to one positioner per item type. Each positioner resolves its coordinates
 * from expressions in a fixed order of precedence, with conditional positionSwitch entries as
 * fallbacks, and publishes its result under its id so later expressions can read it. Stylings
 * stack or flow their children, re-run themselves with a height limit on one child when content
 * overflows an explicit height, and spread extra height over spacers.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Registers each display item that has an id under that id, recursing into Styling children, so
 * the items are reachable by id in the item's namespace; a later item with the same id replaces an
 * earlier one.
 */
private fun addDisplayItems(item: DisplayItem, displayItemsByNodeId: MutableMap<String, Any?>) {
    when (item) {
        is DisplayItem.Image -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Rectangle -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Styling -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
            for (child in item.children) {
                addDisplayItems(child, displayItemsByNodeId)
            }
        }
        is DisplayItem.Text -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Spacer -> {}
    }
}

/**
 * Does nothing when "self" is missing or is not a MutableMapNamespace; otherwise the block mutates
 * its values map in place.
 */
private fun <NS : EvaluationNamespaceWritable> modifySelf(
    namespace: NS,
    block: (MutableMap<String, Any?>) -> Unit,
) {
    val selfNamespace: MutableMapNamespace = namespace["self"] as? MutableMapNamespace
        ?: return
    block(selfNamespace.values)
}

/**
 * Depth-first search that checks each item before its descendants, and an earlier sibling's whole
 * subtree before later siblings, returning the first squeezable match.
 */
private fun squeezableItem(nodeId: String, positionedItems: List<PositionedItem>): PositionedItem? {
    for (positionedItem in positionedItems) {
        if (positionedItem.isSqueezable() && positionedItem.nodeId == nodeId) {
            return positionedItem
        }

        val descendantItem = squeezableItem(nodeId, positionedItem.children)
        if (descendantItem != null) {
            return descendantItem
        }
    }
    return null
}

/**
 * Gives expressions access to this item's size and default position through self before its
 * coordinates are evaluated.
 */
private fun <NS : EvaluationNamespaceWritable> NS.addToSelf(
    size: Size,
    parentOrigin: LayoutPoint,
    parentInArticle: LayoutPoint,
) {
    modifySelf(this) { self ->
        self["height"] = size.height
        self["width"] = size.width
        self["defaultX"] = parentOrigin.x
        self["defaultY"] = parentOrigin.y
        self["translateX"] = makeTranslateX(parentInArticle)
        self["translateY"] = makeTranslateY(parentInArticle)
    }
}

/**
 * Every evaluated coordinate passes through rounder; makeContext wraps a namespace for each
 * evaluation.
 */
class PlacementCalculator(
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
) {
    /**
     * Any exception from evaluation or numeric conversion is logged at error level with the
     * expression and item, and null lets callers fall back to their defaults.
     */
    internal fun calculatePosition(
        expr: ExpressionTreeNode,
        item: DisplayItem,
        ns: EvaluationNamespace
    ): Double? {
        return try {
            asDouble(requireEvaluate(expr, makeContext(ns)))
        } catch (e: Exception) {
            log.error("Failed to calculate position value from expression", e, mapOf(
                "expression" to expr,
                "item" to item,
            ))
            null
        }
    }

    /**
     * A null evaluation result passes through as null without conversion, and failures are logged
     * only at debug level.
     */
    internal fun optionalCalculatePosition(
        expr: ExpressionTreeNode,
        item: DisplayItem,
        ns: EvaluationNamespace
    ): Double? {
        return try {
            val value = evaluate(expr, makeContext(ns))
            value?.let(::asDouble)
        } catch (e: Exception) {
            log.debug("Failed to calculate optional position value from expression", e, mapOf(
                "expression" to expr,
                "item" to item,
            ))
            null
        }
    }

    /**
     * Self values are written into the copy ns, and the coordinate expressions below are evaluated
     * against ns.
     */
    private fun DisplayItem.Image.positionImage(
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        namespace.copy().also { ns ->
            ns.addToSelf(size, origin, parentInArticle)

            // The switch conditions use a context over the original namespace, while the
            // coordinates use the copy.
            val context = makeContext(namespace)
            var evaluatedY: Double? = null
            @Suppress("UNUSED_VALUE")
            var evaluatedX: Double? = null
            @Suppress("UNUSED_VALUE")
            var evaluatedMidY: Double? = null
            // The first switch entry whose condition holds supplies fallback values; if a
            // condition or expression throws, the error is logged and any fallback already
            // assigned stays.
            try {
                positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }?.also {
                    evaluatedX = it.x?.let { calculateImagePosition(ns, it) }
                    evaluatedY = it.y?.let { calculateImagePosition(ns, it) }
                    evaluatedMidY = it.midY?.let { calculateImagePosition(ns, it)?.minus(size.height.div(2)) }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }

            // x is the explicit x, else the switch x, else origin.x; a midY (explicit first, then
            // from the switch) overrides y by centring, so midY 100 with height 40 gives a top of
            // 80.
            val positionedItem = PositionedItem(
                frame = LayoutRect.make(
                    x = x?.let { calculateImagePosition(ns, it) } ?: evaluatedX ?: origin.x,
                    y = (y?.let { calculateImagePosition(ns, it) } ?: evaluatedY ?: origin.y).let { defaultY ->
                        midY?.let { expression ->
                            calculateImagePosition(ns, expression)?.minus(this.size.height.div(2))
                        } ?: evaluatedMidY ?: defaultY
                    },
                    size = this.size,
                ),
                parentInArticle = parentInArticle,
                displayItem = this,
                children = listOf(),
            )

            // Published in the caller's namespace rather than the copy, so expressions evaluated
            // later can read this result by id.
            id?.let { namespace[it] = positionedItem }

            return positionedItem
        }
    }

    /**
     * Resolves coordinates in the same order as positionImage, using the rectangle's size.
     */
    private fun DisplayItem.Rectangle.positionRect(
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        namespace.copy().also { ns ->
            ns.addToSelf(size, origin, parentInArticle)

            val context = makeContext(namespace)
            var evaluatedY: Double? = null
            @Suppress("UNUSED_VALUE")
            var evaluatedX: Double? = null
            @Suppress("UNUSED_VALUE")
            var evaluatedMidY: Double? = null
            try {
                positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }?.also {
                    evaluatedX = it.x?.let { calculateRectanglePosition(ns, it) }
                    evaluatedY = it.y?.let { calculateRectanglePosition(ns, it) }
                    evaluatedMidY = it.midY?.let { calculateRectanglePosition(ns, it)?.minus(size.height.div(2)) }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }

            val positionedItem = PositionedItem(
                frame = LayoutRect.make(
                    x = x?.let { calculateRectanglePosition(ns, it) } ?: evaluatedX ?: origin.x,
                    y = (y?.let { calculateRectanglePosition(ns, it) } ?: evaluatedY ?: origin.y).let { defaultY ->
                        midY?.let { expression ->
                            calculateRectanglePosition(ns, expression)?.minus(this.size.height.div(2))
                        } ?: evaluatedMidY ?: defaultY
                    },
                    size = this.size,
                ),
                parentInArticle = parentInArticle,
                displayItem = this,
                children = listOf(),
            )

            id?.let { namespace[it] = positionedItem }

            return positionedItem
        }
    }

    internal fun DisplayItem.Styling.positionStyling(
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        articleOrigin: LayoutPoint,
        maxHeights: Map<String, Double>,
        namespace: SplitNamespace,
    ): PositionedItem {
        // Bindings are prepared against a context over a copy; the layout itself runs inside
        // specBindings.run with the namespace it passes in.
        val context = makeContext(namespace.copy())
        val specBindings = Bindings.tryWithSpecBindings(bindings, log, context)
        // Unlike the leaf positioners, this writes self values into the caller's namespace, not a
        // copy; width and height are only set here when given explicitly.
        modifySelf(namespace) { selfNS ->
            width?.let { selfNS.set("width", it) }
            height?.let { selfNS.set("height", it) }
            selfNS.set("origin", origin)
            selfNS.set("defaultX", origin.x)
            selfNS.set("defaultY", origin.y)
            selfNS.set("translateX", makeTranslateX(parentInArticle))
            selfNS.set("translateY", makeTranslateY(parentInArticle))
        }
        return specBindings
            .run(namespace) { ns ->
                val layoutCursor = MutableLayoutPoint(padding.left, padding.top)
                val context = makeContext(namespace)

                var evaluatedY: Double? = null
                @Suppress("UNUSED_VALUE")
                var evaluatedX: Double? = null

                try {
                    positionSwitch?.firstOrNull { expr -> evaluateConditional(expr.condition, context) }?.also {
                        evaluatedX = it.x?.let { calculateStylingPosition(ns, it) }
                        evaluatedY = it.y?.let { calculateStylingPosition(ns, it) }
                    }
                } catch (e: Throwable) {
                    log.warn("Failed to evaluate conditional position", e)
                }

                // y stays mutable because a maxY expression can move the styling after layout.
                val x = x?.let { calculateStylingPosition(ns, it) } ?: evaluatedX ?: origin.x
                var y = y?.let {
                    calculateStylingPosition(
                        ns,
                        it
                    )
                } ?: evaluatedY ?: origin.y

                // The current self is copied, linked to the previous parent and installed as
                // "parent", so children see this styling as their parent; the previous parent is
                // put back after layout and on failure.
                val currentParent = ns.get("parent") // can be nil if root

                val selfNSRef = ns["self"] as? EvaluationNamespaceWritable
                val selfNSRefCopy = selfNSRef?.copy()

                val positionedStyling = try {
                    // Throws when self is not writable; the catch below restores the parent and
                    // rethrows.
                    require(selfNSRefCopy != null)

                    currentParent?.also { selfNSRefCopy.set("parent", it) }
                    ns.set("parent", selfNSRefCopy)

                    var visualWidth = 0.0
                    var visualHeight = 0.0
                    run layout@{
                        // A child leaves this queue only once placed, so a flow-horizontal child
                        // that does not fit is retried on a new line.
                        val childrenToLayout = children.toMutableList()

                        val positionedChildren = mutableListOf<PositionedItem>()
                        val flowHorizontalChildrenPerLine = mutableListOf<Int>()

                        while (childrenToLayout.isNotEmpty()) {
                            var child: DisplayItem = childrenToLayout.first()
                            // Applies a squeeze: when maxHeights has a limit for the child's node
                            // id below its node height, a height-limited version is laid out
                            // instead.
                            child.nodeId?.let { nodeId ->
                                maxHeights[nodeId]
                            }?.let { maxHeight ->
                                if (child.nodeSize != null && maxHeight < child.nodeSize!!.height) {
                                    child = child.limitHeight(maxHeight)
                                }
                            }
                            // ancestorOffset adds this styling's own x and y to the incoming
                            // offset, while the article origin passes down unchanged.
                            val positioned = child.position(
                                origin = layoutCursor,
                                ancestorOffset = parentInArticle.moving(dx = x, dy = y),
                                parentInArticle = articleOrigin,
                                namespace = ns,
                                maxHeights = maxHeights,
                            )

                            val childLayout = childLayout
                            // Flow-horizontal without a width stacks vertically and warns for each
                            // child; linear-vertical moves the cursor down to the lowest bottom so
                            // far and never changes x; any other layout leaves the cursor where it
                            // is.
                            if (childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && width == null) {
                                log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                                layoutCursor.y = maxOf(layoutCursor.y, positioned.frame.maxY)
                            } else if (childLayout is DisplayItem.Styling.ChildLayout.LinearVertical) {
                                layoutCursor.y = maxOf(layoutCursor.y, positioned.frame.maxY)
                            } else if (childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && width != null) {
                                val lastPositioned = positionedChildren.lastOrNull()
                                // A first child is placed even if too wide; otherwise, with width
                                // 300 and children 120 wide from x 0, the third ends at 360, so
                                // the cursor moves to the lowest rounded bottom of all children
                                // placed so far, x resets to the left padding, and a new line with
                                // count 0 is opened.
                                if (positioned.frame.maxX > width!! && lastPositioned != null) {
                                    // the child doesn't fit on this line: start a new line and lay it out again
                                    val maxY = positionedChildren.map { it.frame.maxY }.map { rounder(it) }
                                        .maxOrNull()
                                    layoutCursor.y = maxY ?: lastPositioned.frame.maxY
                                    layoutCursor.x = padding.left
                                    flowHorizontalChildrenPerLine.add(0)
                                    continue
                                }

                                // Counts children per line; the 0 added on a wrap becomes 1 when
                                // the retried child is placed.
                                if (flowHorizontalChildrenPerLine.isEmpty()) {
                                    flowHorizontalChildrenPerLine.add(1)
                                } else {
                                    flowHorizontalChildrenPerLine[flowHorizontalChildrenPerLine.lastIndex] += 1
                                }

                                // Only x advances within a line; each child on the line starts at
                                // the same cursor y.
                                layoutCursor.x += positioned.frame.width
                            }

                            childrenToLayout.removeFirst()
                            positionedChildren += positioned
                            // The extent already includes the top and left padding because the
                            // cursor started inside it.
                            visualHeight = maxOf(visualHeight, positioned.frame.maxY)
                            visualWidth = maxOf(visualWidth, positioned.frame.maxX)
                        }

                        // Centres each non-empty line: its width is the last child's maxX, so
                        // width 300 with a line ending at 240 shifts every child on that line
                        // right by 30; the fold carries the index where the next line starts.
                        if (childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && width != null) {
                            val parentWidth = width!!
                            flowHorizontalChildrenPerLine
                                .filter { count -> count > 0 }
                                .fold(0) { acc, count ->
                                    val range = acc until acc + count
                                    val rowWidth = positionedChildren[range.last].let { it.frame.maxX }
                                    val shift = (parentWidth - rowWidth).div(2)

                                    for (index in range) {
                                        positionedChildren[index].frame.x += shift
                                    }

                                    acc + count
                                }
                        }

                        // Only right and bottom padding are added here, since left and top are
                        // already inside the extent.
                        val boundedWidth = visualWidth + padding.right
                        val boundedHeight = visualHeight + padding.bottom

                        // With no explicit width, self.width gets the measured width so the maxY
                        // and minHeight expressions below can use it.
                        if (width == null) {
                            modifySelf(ns) { selfNS ->
                                selfNS.set("width", boundedWidth)
                            }
                        }

                        val height = height

                        // overflowing styling with maxY set is moved to fit (is anchored by maxY)
                        maxY?.let { maxYExpression ->
                            optionalCalculateStylingPosition(ns, maxYExpression)?.let {
                                // For example, maxY 500 with height 120 gives y 380.
                                y = it - (height ?: boundedHeight)
                            }
                        }

                        // When content exceeds an explicit height, the first squeezeOrder selector
                        // that matches a squeezable descendant and has no limit yet gets a new
                        // limit of its node height minus the deficit, floored at 0. Height 200
                        // with content 260 is a deficit of 60, so a 150-high node is limited to
                        // 90. Each selector can be limited only once, so the recursion ends. With
                        // no candidate, the frame keeps the explicit height.
                        if (height != null && boundedHeight > height) {
                            val squeezeOrder = squeezeOrder
                            val deficit = boundedHeight - height
                            val squeezeable = squeezeOrder.mapNotNull { selector ->
                                squeezableItem(
                                    selector,
                                    positionedChildren
                                )?.let { selector to it }
                            }
                            // any one container of the same type can only be squeezed once
                            val candidate: Pair<String, PositionedItem>? = squeezeable
                                .filter { maxHeights[it.first] == null }
                                .firstOrNull()
                            val candidateNodeSize = candidate?.second?.displayItem?.nodeSize
                            if (candidate != null && candidateNodeSize != null) {
                                val oldHeight = candidateNodeSize.height
                                val newHeight = maxOf(0.0, oldHeight - deficit)
                                val newArgs = maxHeights.toMutableMap()
                                newArgs[candidate.first] = newHeight
                                // The whole styling is laid out again with the extra limit, and
                                // its result becomes the value of the layout block.
                                return@layout positionStyling(
                                    origin = origin,
                                    parentInArticle = parentInArticle,
                                    articleOrigin = articleOrigin,
                                    maxHeights = newArgs,
                                    namespace = ns,
                                )
                            }
                        }

                        // grow to the explicit height, or else to minHeight, by spreading the extra space over the spacers
                        val minHeightValue = minHeight?.let {
                            calculateStylingPosition(
                                ns,
                                it
                            )
                        }
                        (height ?: minHeightValue)?.let { targetHeight ->
                            if (targetHeight > boundedHeight) {
                                // Each spacer moves every later sibling down by an equal share, so
                                // a child after k spacers moves k times delta; with 60 extra and
                                // spacers at indices 1 and 3, child 2 moves 30 and children from
                                // index 4 move 60. The spacers' own zero frames stay unchanged.
                                val childHeightDelta = targetHeight - boundedHeight
                                val spacers =
                                    positionedChildren.withIndex().filter { it.value.displayItem is DisplayItem.Spacer }
                                        .map { it.index }

                                if (spacers.isNotEmpty()) {
                                    val delta = childHeightDelta.div(spacers.size)

                                    for (spacerIndex in spacers) {
                                        for (siblingIndex in spacerIndex + 1 until positionedChildren.size) {
                                            // Frames are replaced with copies, and the shifted y
                                            // is rounded.
                                            positionedChildren[siblingIndex] =
                                                positionedChildren[siblingIndex].copy(
                                                    frame = positionedChildren[siblingIndex].frame.copy(
                                                        y = rounder(positionedChildren[siblingIndex].frame.y + delta)
                                                    )
                                                )
                                        }
                                    }
                                }
                            }
                        }

                        // The frame uses the resolved x and y, and falls back to the measured size
                        // when no width or height was given.
                        PositionedItem(
                            frame = LayoutRect(
                                x = x,
                                y = y,
                                width = width ?: boundedWidth,
                                height = height ?: boundedHeight,
                            ),
                            parentInArticle = parentInArticle,
                            displayItem = this,
                            children = positionedChildren,
                        )
                    }
                } catch (e: Throwable) {
                    // Restores the previous parent before rethrowing, so a failure does not leave
                    // this styling installed as parent.
                    currentParent?.also { ns.set("parent", it) }
                    throw e
                }

                currentParent?.also { ns.set("parent", it) }

                positionedStyling
            }
            .also { positionAfterTransform ->
                id?.let { transformId ->
                    namespace[transformId] = positionAfterTransform
                }
            }
    }

    /**
     * Unlike positionImage and positionRect, the switch conditions here see the copy with self
     * values already set.
     */
    private fun DisplayItem.Text.positionText(
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        namespace.copy().also { ns ->
            val size = size.grownBy(padding)
            // The padding is included in self.width and self.height and in the frame.
            ns.addToSelf(size, origin, parentInArticle)

            val context = makeContext(ns)
            var evaluatedX: Double? = null
            var evaluatedY: Double? = null
            var evaluatedFirstBaseline: Double? = null
            var evaluatedMidY: Double? = null
            try {
                positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }?.also {
                    evaluatedX = it.x?.let { calculateTextPosition(ns, it) }
                    evaluatedY = it.y?.let { calculateTextPosition(ns, it) }
                    evaluatedFirstBaseline =
                        it.firstBaseline?.let { calculateTextPosition(ns, it)?.minus(rounder(textFirstBaseline)) }
                    evaluatedMidY = it.midY?.let { calculateTextPosition(ns, it)?.minus(size.height.div(2)) }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }

            val positionedItem = PositionedItem(
                frame = LayoutRect.make(
                    x = x?.let { calculateTextPosition(ns, it) } ?: evaluatedX ?: origin.x,
                    y = (y?.let { optionalCalculateTextPosition(ns, it) } ?: evaluatedY).let { positionedY ->
                        // the first baseline takes precedence over midY, which takes precedence over y
                        val baselineY = firstBaseline?.let { expression ->
                            optionalCalculateTextPosition(ns, expression)?.minus(rounder(textFirstBaseline))
                        } ?: evaluatedFirstBaseline
                        val midYTop = midY?.let { expression ->
                            optionalCalculateTextPosition(ns, expression)?.minus(size.height.div(2))
                        } ?: evaluatedMidY
                        // Within each option the explicit expression beats the switch value;
                        // origin.y applies only when nothing else resolved.
                        baselineY ?: midYTop ?: positionedY ?: origin.y
                    },
                    size = size,
                ),
                parentInArticle = parentInArticle,
                displayItem = this,
                children = listOf(),
            )

            // Published in the caller's namespace, not the copy.
            id?.let { namespace[it] = positionedItem }

            return positionedItem
        }
    }

    fun position(
        items: List<ColumnPositionedItem>
    ): List<List<ListPositionedItem>> {
        // Starts at the screen origin and moves as rows and columns change.
        val runningPoint = screenLayouter.getOrigin().toMutablePoint()
        // rowMaxY holds the bottoms of all items placed since the last item that started a row.
        val rows = mutableListOf<MutableList<ListPositionedItem>>()
        val rowMaxY = mutableListOf<Double>()
        // Each item's top-level map is appended in the finally block, even when the item fails or
        // is skipped; articles see this list through EvaluationNamespaceCollectionWrapper, titles
        // and banner ads see it directly.
        val previousContexts = mutableListOf<MutableMap<String, Any?>>()
        // Fonts and standard names are built once, and every item's namespace shares them as its
        // first half.
        val fonts = Fonts.make(layoutSpec)

        val sizeNames = makeStandardNames(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            log = log,
            layoutSpec = layoutSpec,
            scaler = scaler,
            screenLayouter = screenLayouter,
            typefaceMetrics = typefaceMetrics,
            screenLayouter.backgroundColor,
        )

        items.forEach { columnPositionedItem ->
            val itemForLogging = when (val item = columnPositionedItem.item) {
                is SizedItem.Article -> item.item.articleInfo.article.title?.let {
                    mapOf("title" to it, "guid" to item.item.articleId)
                } ?: mapOf("title" to "(no title)", "guid" to item.item.articleId)
                is SizedItem.Title -> mapOf(
                    "title" to item.item.titleInfo.title,
                    "type" to item.item.titleInfo.type.toString()
                )
                is SizedItem.BannerAd -> emptyMap()
            }
            val itemSpecificTypedValues = when (val item = columnPositionedItem.item) {
                is SizedItem.Article -> {
                    mutableMapOf<String, Any?>(
                        "self" to MutableMapNamespace(
                            mutableMapOf<String, Any?>(
                                "root" to screenLayouter,
                                "article" to EvaluationNamespaceArticleWrapper(item.item.articleInfo.article),
                                "articleInfo" to item.item.articleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess = assetAccess,
                                    valueScaler = scaler
                                ),
                                "previous" to EvaluationNamespaceCollectionWrapper(previousContexts),
                            )
                        ),
                    )
                }
                is SizedItem.Title -> {
                    mutableMapOf<String, Any?>(
                        "self" to MutableMapNamespace(
                            mutableMapOf<String, Any?>(
                                "root" to screenLayouter,
                                "titleInfo" to item.item.titleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess = assetAccess,
                                    valueScaler = scaler
                                ),
                                "previous" to previousContexts,
                            )
                        ),
                    )
                }
                is SizedItem.BannerAd -> {
                    mutableMapOf<String, Any?>(
                        "self" to MutableMapNamespace(
                            mutableMapOf<String, Any?>(
                                "root" to screenLayouter,
                                "previous" to previousContexts,
                            )
                        ),
                    )
                }
            }

            // Pushed for the duration of this item and popped in the finally block.
            log.addContext(itemForLogging)

            itemSpecificTypedValues.also { extraNamespace ->
                addDisplayItems(columnPositionedItem.displayItem, extraNamespace)
                val splitNamespace = SplitNamespace(MapNamespace(sizeNames), extraNamespace)
                try {
                    // A new row starts at the lowest bottom of the items since the previous row
                    // start (bottoms 400 and 520 give y 520), or at the screen origin when there
                    // are none.
                    if (columnPositionedItem.startsNewRow) {
                        // force new row even for pages that were added just
                        // previously, ie. increase Y
                        rowMaxY.maxOrNull()?.also {
                            runningPoint.y = it
                        } ?: run {
                            runningPoint.y = screenLayouter.getOrigin().y
                        }
                        rowMaxY.clear()
                    }

                    // The first item of a carousel group starts at column 0; later ones start at
                    // the right edge of the last item in the last row.
                    if (columnPositionedItem.isInsideCarousel) {
                        if (columnPositionedItem.isFirstInGroup) {
                            runningPoint.x = screenLayouter.originX(0)
                        } else {
                            val lastPositionedArticle =
                                rows.lastOrNull()?.lastOrNull()
                            if (lastPositionedArticle != null) {
                                runningPoint.x = lastPositionedArticle.positionedItem.frame.maxX
                            } else {
                                log.error("isFirstInGroup was false but no previous positioned article found")
                                if (RAssert.hardAssertionsEnabled) {
                                    throw AssertionError("Assertion failure!")
                                }
                                Log.error { "isFirstInGroup was false but no previous positioned article found" }
                                DebugUtils.printStackTrace(2)
                                // Skips this item; the finally block still records its context and
                                // pops the log context.
                                return@forEach
                            }
                        }
                    } else {
                        runningPoint.x = screenLayouter.originX(columnPositionedItem.column)
                    }

                    // Top-level items start with no height limits and a zero ancestor offset.
                    val positionedItem = columnPositionedItem.displayItem.position(
                        origin = runningPoint,
                        ancestorOffset = LayoutPoint.zero,
                        parentInArticle = runningPoint,
                        namespace = splitNamespace,
                        maxHeights = emptyMap(),
                    )

                    val listPositionedItem = when (val item = columnPositionedItem.item) {
                        is SizedItem.Article -> {
                            ListPositionedItem.Article(
                                PositionedArticle(
                                    item.item,
                                    positionedItem,
                                    columnPositionedItem.startsNewRow
                                )
                            )
                        }
                        is SizedItem.Title -> {
                            ListPositionedItem.SectionTitle(
                                PositionedSectionTitle(
                                    item.item,
                                    positionedItem
                                )
                            )
                        }
                        is SizedItem.BannerAd -> {
                            ListPositionedItem.BannerAd(
                                PositionedBannerAd(
                                    item.item,
                                    positionedItem
                                )
                            )
                        }
                    }

                    // An item that does not start a row is added to no row when no row exists yet.
                    if (columnPositionedItem.startsNewRow) {
                        rows.add(mutableListOf(listPositionedItem))
                    } else {
                        rows.lastOrNull()?.add(listPositionedItem)
                    }

                    // Every placed item's bottom is recorded, whether or not it started the row.
                    rowMaxY.add(positionedItem.frame.maxY)
                } finally {
                    previousContexts.add(itemSpecificTypedValues.toMutableMap())
                    log.popContext()
                }
            }
        }

        return rows
    }

    /**
     * The arguments are renamed on the way down: ancestorOffset becomes each leaf's
     * parentInArticle, and parentInArticle becomes the styling's articleOrigin.
     */
    internal fun DisplayItem.position(
        origin: LayoutPoint,
        ancestorOffset: LayoutPoint,
        parentInArticle: LayoutPoint,
        maxHeights: Map<String, Double>,
        namespace: SplitNamespace,
    ): PositionedItem = when (this) {
        is DisplayItem.Image -> {
            positionImage(
                origin = origin,
                parentInArticle = ancestorOffset,
                namespace = namespace,
            )
        }
        is DisplayItem.Styling -> {
            positionStyling(
                origin = origin,
                parentInArticle = ancestorOffset,
                articleOrigin = parentInArticle,
                maxHeights = maxHeights,
                namespace = namespace,
            )
        }
        is DisplayItem.Text -> {
            positionText(
                origin = origin,
                parentInArticle = ancestorOffset,
                namespace = namespace,
            )
        }
        is DisplayItem.Rectangle -> {
            positionRect(
                origin = origin,
                parentInArticle = ancestorOffset,
                namespace = namespace,
            )
        }
        DisplayItem.Spacer -> {
            // Spacers always get a zero frame, so they never move the layout cursor and only act
            // as markers when a styling grows.
            PositionedItem(
                frame = LayoutRect.zero,
                parentInArticle = LayoutPoint.zero,
                displayItem = this,
                children = listOf(),
            )
        }
    }

    /**
     * These wrappers differ only in receiver type; each rounds a successful value with rounder,
     * and a failed evaluation stays null.
     */
    private fun DisplayItem.Image.calculateImagePosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = calculatePosition(expr, this, ns)?.let(rounder)

    private fun DisplayItem.Rectangle.calculateRectanglePosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = calculatePosition(expr, this, ns)?.let(rounder)

    private fun DisplayItem.Text.calculateTextPosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = calculatePosition(expr, this, ns)?.let(rounder)

    private fun DisplayItem.Text.optionalCalculateTextPosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = optionalCalculatePosition(expr, this, ns)?.let(rounder)

    private fun DisplayItem.Styling.calculateStylingPosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = calculatePosition(expr, this, ns)?.let(rounder)

    private fun DisplayItem.Styling.optionalCalculateStylingPosition(
        ns: SplitNamespace,
        expr: ExpressionTreeNode,
    ) = optionalCalculatePosition(expr, this, ns)?.let(rounder)
}

/*
 * Picks the first screen layout whose conditional holds for the view and evaluates its bindings,
 * columns and background color in a namespace of view data, standard functions, macros and
 * bindings. The resulting ScreenLayouter centres bounds on the layout's root width and derives
 * column counts, capped content widths and x origins from the column spec. It also serves
 * columnCount, width and contentAreaWidth to expressions. Failures while choosing the layout or
 * evaluating columns and background color are logged and become false or null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class ScreenLayouter(
    val assetAccess: AssetAccess,
    val bindings: Bindings,
    val columns: Columns?,
    val dateFormatters: DateFormatters,
    val layoutSpec: LayoutSpecification,
    val scaler: ValueScaler,
    val screenLayout: ScreenLayoutContentNode,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val backgroundColor: DisplayColorVariants?
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "columnCount" -> getNumberOfColumns()
            "width" -> viewInfo.bounds.width
            "contentAreaWidth" -> availableWidth(getNumberOfColumns())
            else -> null
        }
    }

    /**
     * Width of columnCount columns plus the separators between them. Zero or negative itemsPerRow
     * means the computed column count, and the count is capped at maxColumns. Example: width 300,
     * separator 10, itemsPerRow 3 gives count 2, so 300*2 + 10 = 610.
     */
    fun availableWidth(itemsPerRow: Int): Double {
        val currentColumns = columns ?: return bounds.width
        val columnCount = min(if (itemsPerRow <= 0) {
            getNumberOfColumns()
        } else {
            itemsPerRow
        }, maxColumns)
        return currentColumns.width * columnCount + currentColumns.separator * (columnCount - 1)
    }

    /**
     * Computes sides + (width + separator) * itemsPerRow. Example: sides 20, width 300, separator
     * 10, itemsPerRow 1 gives 330. At maxColumns or above, or without columns, it falls back to
     * the layout origin.
     */
    fun originX(itemsPerRow: Int): Double {
        if (itemsPerRow >= maxColumns) {
            return getOrigin().x
        }
        val currentColumns = columns ?: return getOrigin().x
        return currentColumns.sides + currentColumns.width * itemsPerRow + currentColumns.separator * itemsPerRow
    }

    fun makeRounder(): (Double) -> Double {
        return makeRound(viewInfo.scale)
    }

    /**
     * With columns, x is the side margin measured from zero rather than the centred bounds x,
     * while y still follows the bounds.
     */
    fun getOrigin(): LayoutPoint {
        val currentBounds = bounds
        val currentColumns = columns
        return if (currentColumns == null) {
            currentBounds.origin
        } else LayoutRect.point(currentColumns.sides, currentBounds.y)
    }

    /**
     * Counts how many width + separator steps fit after both side margins and one column, then
     * adds that first column. Example: bounds 1000, sides 20, width 300, separator 10 gives 660,
     * then floor(660 / 310) = 2, so 3 columns. Unlike availableWidth, this is not capped by
     * maxColumns.
     */
    fun getNumberOfColumns(): Int {
        val currentColumns = columns ?: return 1
        // Widths below 0.0001 count as one column.
        if (currentColumns.width < 0.0001) {
            // currentColumns.width: 0.
            return 1
        }

        val remainingWidth: Double = ceil(bounds.width - currentColumns.sides * 2 - currentColumns.width)

        return floor(remainingWidth / floor(currentColumns.width + currentColumns.separator)).toInt() + 1
    }

    /**
     * Recomputed on every read. It returns the rule of the first reorder entry whose condition
     * holds, or null when no modifier is set or nothing matches.
     */
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() {
            val reorder = layoutSpec.layoutModifiers.reorderSmallGroupItems ?: return null
            val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width
            val self = mapOf(
                "rootWidth" to rootWidth,
                // Add others here if they're needed
                "view" to viewInfo,
                "columnCount" to getNumberOfColumns()
            )
            // Bindings are put last, so a binding replaces a standard function of the same name.
            val namespace = mutableMapOf<String, Any?>("self" to self)
            namespace.putAll(makeStandardFunctionsMap())
            namespace.putAll(bindings.values)
            val evaluationContext = DefaultContext(assetAccess, dateFormatters, Fonts.make(layoutSpec), scaler, MapNamespace(namespace), typefaceMetrics)
            return reorder.rules.firstOrNull { evaluateConditional(it.condition, evaluationContext) }?.rule
        }

    /**
     * Centres a rootWidth-wide area in the view: x is half the leftover width, whatever the view's
     * own x. Example: view 1000, root 800 gives x 100, width 800. A missing or non-positive root
     * returns the view bounds unchanged.
     */
    val bounds: LayoutRect
        get() {
            val viewBounds = viewInfo.bounds
            val root: Double = screenLayout.rootWidth ?: return viewBounds
            if (root <= 0) {
                return viewBounds
            }
            val boundsWidth = viewBounds.width
            val difference = boundsWidth - root
            return LayoutRect(difference / 2, viewBounds.y, boundsWidth - difference, viewBounds.height)
        }

    companion object {
        fun make(
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            sectionInfo: FeedSectionInfo,
            viewInfo: ViewInfo,
            textSizeMultiplier: Double,
            typefaceMetrics: TypefaceMetrics
        ): ScreenLayouter? {
            val scale = ValueScaler(viewInfo.scale, textSizeMultiplier)
            // Used only for layout conditionals, which see an empty font list and just the view
            // and standard functions.
            val zeroBrandedNamespace = DefaultContext(assetAccess, dateFormatters, Fonts(emptyList()), scale, MapNamespace(), typefaceMetrics)
            val selectedLayout =
                layoutSpec.screenLayouts.firstOrNull { evaluateConditional(it.conditional, viewInfo, log, zeroBrandedNamespace::withOverlayNamespace) }
                    ?: return null
            val rootWidth = selectedLayout.content.rootWidth ?: viewInfo.bounds.width
            val assetPackImages = EvaluationNamespaceAssetImageLoader(assetAccess, scale)
            val self = mutableMapOf(
                "rootWidth" to rootWidth,
                "assetPackImages" to assetPackImages,
                "section" to sectionInfo,
                "view" to viewInfo
            )
            val namespace = mutableMapOf<String, Any?>("self" to self)
            namespace.putAll(makeStandardFunctionsMap())
            namespace.putAll(Templates(layoutSpec).macros)
            namespace["textSizeMultiplier"] = textSizeMultiplier
            val fontLazyNamespace = DefaultContext(assetAccess, dateFormatters, Fonts.make(layoutSpec), scale, MapNamespace(namespace), typefaceMetrics)
            val builtBindingsValues = Bindings.tryWithSpec(layoutSpec, log, fontLazyNamespace)
            // The evaluated bindings are added to the same namespace map.
            namespace.putAll(builtBindingsValues.values)
            // Columns and background color are evaluated here, so they can refer to the bindings
            // added above.
            val context = fontLazyNamespace.withOverlayNamespace(MapNamespace(namespace))
            return ScreenLayouter(
                assetAccess,
                builtBindingsValues,
                makeColumns(selectedLayout, log, context),
                dateFormatters,
                layoutSpec,
                scale,
                selectedLayout.content,
                typefaceMetrics,
                viewInfo,
                makeBackgroundColor(selectedLayout, log, context)
            )
        }

        /**
         * Null when there is no background expression, it evaluates to null or a non-color, or
         * evaluation throws. The last two cases are logged.
         */
        private fun makeBackgroundColor(layout: ScreenLayout, stylingLog: StylingLog, context: EvaluationContext): DisplayColorVariants? {
            val backgroundColor = layout.content.backgroundColor ?: return null
            return try {
                val result = evaluate(backgroundColor, context) ?: return null
                if (result is DisplayColorVariants) {
                    result
                } else {
                    stylingLog.warn("Expected a DisplayColorVariants value as background color, found $result")
                    null
                }
            } catch (e: Exception) {
                stylingLog.warn("Failed to evaluate background color for screen layout", e, mapOf("screenLayout.content" to layout.content))
                null
            }
        }
    }
}

// Upper limit for the number of columns used in width and origin calculations.
private const val maxColumns = 2

/**
 * Any Throwable is logged and counts as false, so make skips that layout and tries the next one.
 */
private fun evaluateConditional(condition: ExpressionTreeNode, info: ViewInfo, stylingLog: StylingLog, namespacer: (MapNamespace) -> EvaluationContext): Boolean {
    val self = mapOf("view" to info)
    val namespace = mutableMapOf<String, Any?>("self" to self)
    namespace.putAll(makeStandardFunctions().values)
    val evaluationContext = namespacer(MapNamespace(namespace))
    return try {
        evaluateConditional(condition, evaluationContext)
    } catch (e: Throwable) {
        stylingLog.warn("Error evaluating screen layout conditional", e)
        false
    }
}

/**
 * A null width, separator or sides becomes 0.0. Any failure drops the columns, leaving full bounds
 * and one column.
 */
private fun makeColumns(layout: ScreenLayout, stylingLog: StylingLog, context: EvaluationContext): Columns? {
    val evaluationColumns = layout.content.columns ?: return null
    return try {
        val width = evaluate(evaluationColumns.width, context)?.let { forceAsDouble(it) } ?: 0.0
        val separator = evaluate(evaluationColumns.separator, context)?.let { forceAsDouble(it) } ?: 0.0
        val sides = evaluate(evaluationColumns.sides, context)?.let { forceAsDouble(it) } ?: 0.0
        Columns(width, separator, sides)
    } catch (e: Throwable) {
        stylingLog.warn("Failed to evaluate columns for screen layout", e, mapOf("screenLayout.content" to layout.content))
        null
    }
}

/**
 * Rounds away from zero to the next multiple of 1 / scale. Example: scale 2 gives base 0.5, so 1.2
 * becomes ceil(2.4) * 0.5 = 1.5 and -1.2 becomes -1.5. A zero scale fails the require.
 */
private fun makeRound(scale: Double): (Double) -> Double {
    require(scale != 0.0)
    val fixedBase = 1.0 / scale
    return { value ->
        val sign = if (value > 0) 1.0 else -1.0
        ceil(value * sign / fixedBase) * fixedBase * sign
    }
}

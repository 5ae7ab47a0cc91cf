/*
 * Builds a Driver for one feed section and view, or returns null when the layout spec has no
 * screen layout for that view. Date formatters, the layouter and one value scaler are created once
 * and shared by the column, placement and size calculators that make up the Driver.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
) {
    fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sectionInfo: FeedSectionInfo,
        scale: Double,
        viewInfo: ViewInfo,
    ): Driver? {
        // Built once per call so the layouter and both calculators format dates from the same
        // layout spec.
        val currentDateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)

        val layouter = ScreenLayouter.make(
            assetAccess,
            currentDateFormatters,
            layoutSpec,
            log,
            sectionInfo,
            viewInfo,
            scale,
            typefaceMetrics,
        )
            ?: run {
                // A null result means no Driver at all, so callers must handle it.
                log.warn("Couldn't find a screen layout for view", additionalContext = mapOf("viewInfo" to viewInfo))
                return null
            }

        val valueScaler = ValueScaler(viewInfo.scale, scale)

        // The base context starts with no fonts and an empty namespace.
        val baseContext = DefaultContext(
            assetAccess,
            currentDateFormatters,
            Fonts(emptyList()),
            valueScaler,
            EmptyNamespace,
            typefaceMetrics,
        )

        val columnalCalculator = ColumnPositionCalculator(screenLayouter = layouter)

        // Placement gets the bound method reference, so each context it makes derives from this
        // one base context; its rounder also comes from the layouter.
        val placementCalculator = PlacementCalculator(
            assetAccess = assetAccess,
            dateFormatters = currentDateFormatters,
            layoutSpec = layoutSpec,
            makeContext = baseContext::withOverlayNamespace,
            log = log,
            rounder = layouter.makeRounder(),
            scaler = valueScaler,
            screenLayouter = layouter,
            typefaceMetrics = typefaceMetrics,
        )
        // Only the size calculator receives the clock, article date formatter and saved articles.
        val sizeCalculator = SizeCalculator.make(
            articleDateFormatter = articleDateFormatter,
            assetAccess = assetAccess,
            clock = clock,
            dateFormatters = currentDateFormatters,
            layoutSpec = layoutSpec,
            log = log,
            scaler = valueScaler,
            screenLayouter = layouter,
            typefaceMetrics = typefaceMetrics,
            viewInfo = viewInfo,
            savedArticles = savedArticles,
        )

        // Arguments are positional, so their order must match Driver's constructor.
        return Driver(columnalCalculator, log, placementCalculator, layouter, sizeCalculator)
    }
}

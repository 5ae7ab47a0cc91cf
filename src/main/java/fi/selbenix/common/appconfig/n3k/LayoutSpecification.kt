/*
 * Holds the parsed layout configuration built by LayoutSpecificationDeserializer. When built
 * there, enable is always true, and ignoreArticles is the only property that can be null.
 * dateFormats is read from the JSON key "conditionalDateFormats".
 */
package fi.selbenix.common.appconfig.n3k

public data class LayoutSpecification(
    val enable: Boolean,
    public val articleLayouts: List<ItemLayout>,
    public val fragmentLayouts: List<FragmentLayout>,
    public val ignoreArticles: ExpressionTreeNode?,
    public val titleLayouts: List<ItemLayout>,
    public val bannerLayouts: List<ItemLayout>,
    public val colors: List<LayoutColor>,
    public val fonts: List<FontFamily>,
    public val textStyles: Map<String, TextStyle>,
    public val dateFormats: Map<String, List<ConditionalDateFormat>>,
    public val screenLayouts: List<ScreenLayout>,
    public val bindings: List<ConditionalBindings>,
    public val layoutModifiers: LayoutModifiers,
    public val templates: List<Map<String, Template>>,
)

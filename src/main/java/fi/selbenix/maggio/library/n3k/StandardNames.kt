/*
 * Builds the name-to-value map for styling expressions by layering standard functions, layouter
 * bindings and template macros, then uses them to resolve text styles before adding colors,
 * styles, date formats and the text scale.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    variants: DisplayColorVariants?,
): Map<String, Any?> {
    val bindings = mutableMapOf<String, Any?>()

    bindings.putAll(makeStandardFunctionsMap())

    bindings.putAll(screenLayouter.bindings.values)

    bindings.putAll(Templates(layoutSpec).macros)

    val colors = layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }
    val colorBindings: Map<String, Any?> = makeNamespaceMapWithStringListToAny(mapOf(
        *colors.toTypedArray()
    ))

    // Colors are in the local layer, so they win over any same-named earlier binding while text
    // styles are being evaluated.
    val namespace = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = SplitNamespace(
            constants = MapNamespace(bindings),
            localValues = colorBindings,
        ),
        typefaceMetrics = typefaceMetrics,
    )

    // Styles for which DisplayTextStyle.make returns null are dropped rather than bound.
    val textStyles: Map<String, Any> = mapOf(
        *layoutSpec.textStyles.mapNotNull { (name, textStyle) ->
            DisplayTextStyle.make(
                specTextStyle = textStyle,
                log = log,
                typefaceMetrics = typefaceMetrics,
                context = namespace,
            )?.let { displayTextStyle ->
                name to EvaluationNamespaceTextStyleWrapper(displayTextStyle)
            }
        }.toTypedArray()
    )

    if (variants != null) {
        bindings["sectionBackgroundColor"] = variants
    }

    // Each later putAll replaces earlier entries with the same name: colors override functions and
    // macros, text styles override colors, and a color named sectionBackgroundColor would replace
    // the variants.
    bindings.putAll(colorBindings)
    bindings.putAll(textStyles)
    bindings.putAll(dateFormatters.specDateFormats)
    bindings["textSizeMultiplier"] = scaler.textScale
    return bindings
}

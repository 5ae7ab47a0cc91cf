/*
 * Bundles the services an evaluation needs: names, date formatting, assets, fonts, value scaling
 * and typeface metrics.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationContext {
    val namespace: EvaluationNamespace
    val dateFormatters: DateFormatters
    val assetAccess: AssetAccess
    val fonts: Fonts
    val scaler: ValueScaler
    val typefaceMetrics: TypefaceMetrics

    /**
     * Keeps every other service and swaps only the namespace, which pairs the current namespace as
     * constants with names as local values.
     */
    fun withOverlayNamespace(names: EvaluationNamespace): EvaluationContext {
        return DefaultContext(
            assetAccess = this.assetAccess,
            dateFormatters = this.dateFormatters,
            fonts = this.fonts,
            scaler = this.scaler,
            namespace = ReadOnlySplitNamespace(
                constants = this.namespace,
                localValues = names,
            ),
            typefaceMetrics = this.typefaceMetrics
        )
    }
}

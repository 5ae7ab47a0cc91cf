/*
 * Copies an evaluation context's fonts, assets, formatters, scaler and metrics unchanged, and
 * replaces its namespace with a split namespace that holds local names. The namespace property
 * returns that split namespace, so evaluation against this context sees the local names.
 * makeWithOverlayNames keeps the original namespace beneath the new names. makeWithOnlyNames puts
 * the new names over EmptyNamespace, so nothing from the original namespace can be reached.
 */
package fi.selbenix.maggio.library.n3k

class BindingsEvaluationContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    val splitNamespace: SplitNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    override val namespace: EvaluationNamespace
        get() = splitNamespace

    companion object {
        fun makeWithOverlayNames(
            context: EvaluationContext,
            overlayNames: Map<String, Any?>,
        ): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                fonts = context.fonts,
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(context.namespace, overlayNames),
                typefaceMetrics = context.typefaceMetrics,
            )
        }

        fun makeWithOnlyNames(
            context: EvaluationContext,
            onlyNames: Map<String, Any?>,
        ): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                fonts = context.fonts,
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(EmptyNamespace, onlyNames),
                typefaceMetrics = context.typefaceMetrics,
            )
        }
    }
}

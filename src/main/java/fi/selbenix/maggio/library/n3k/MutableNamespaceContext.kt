/*
 * Bundles the services an expression evaluation context needs, with a namespace that can be
 * replaced after construction.
 */
package fi.selbenix.maggio.library.n3k

internal data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext

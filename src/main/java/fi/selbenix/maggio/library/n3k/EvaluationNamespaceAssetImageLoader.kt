/*
 * Looks up an asset image by name and wraps it as a drawable namespace that scales its sizes with
 * the given scaler; unknown assets yield null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceAssetImageLoader(val assetAccess: AssetAccess, val valueScaler: ValueScaler) : EvaluationNamespace {
    override fun get(name: String): Any? {
        val drawable = assetAccess.image(name)
        return if (drawable != null) {
            EvaluationNamespaceDrawableWrapper(drawable, valueScaler)
        } else {
            null
        }
    }
}

/*
 * Holds the app set identifier and scope, both null when unavailable.
 */
package fi.selbenix.maggio.library

data class AppSetInfo(
    val identifier: String?,
    val scope: Int?
) {
    companion object {
        fun empty(): AppSetInfo = AppSetInfo(null, null)
    }
}

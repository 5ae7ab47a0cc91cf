/*
 * Wraps a boolean callback and forwards each success flag to it unchanged.
 */
package fi.selbenix.maggio.library

internal class UpdateAppConfigCallback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        callback(success)
    }
}

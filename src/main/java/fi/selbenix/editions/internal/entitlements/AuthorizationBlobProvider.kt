/*
 * Declares an asynchronous source of an authorization blob, delivered through a callback.
 */
package fi.selbenix.editions.internal.entitlements

interface AuthorizationBlobProvider {
    fun authorizationBlob(callback: (String?, Exception?) -> Unit)
}

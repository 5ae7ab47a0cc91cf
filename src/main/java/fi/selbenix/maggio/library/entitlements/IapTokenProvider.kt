/*
 * Supplies a signed token string, or null when none is available.
 */
package fi.selbenix.maggio.library.entitlements

interface IapTokenProvider {

    fun getSignedToken(): String?

}

/*
 * Supplies an optional basic-auth credential, with null meaning none.
 */
package fi.selbenix.maggio.library.entitlements

interface BasicAuthGateway {

    val basicAuth: String?
}

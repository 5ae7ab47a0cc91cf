/*
 * Identifies where entitlements come from: NONE, IAP or LOGIN.
 */
package fi.selbenix.editions.internal.entitlements

enum class EntitlementsSource {
    NONE,
    IAP,
    LOGIN
}

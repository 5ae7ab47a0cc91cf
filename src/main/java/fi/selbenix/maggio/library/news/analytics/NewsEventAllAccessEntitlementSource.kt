/*
 * Maps each all-access entitlement source to its analytics string.
 */
package fi.selbenix.maggio.library.news.analytics

enum class NewsEventAllAccessEntitlementSource(val analyticsValue: String) {
    NONE("none"),
    IAP("iap"),
    LOGIN("login")
}

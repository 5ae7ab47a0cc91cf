/*
 * Maps each news access level to its analytics string value.
 */
package fi.selbenix.maggio.library.news.analytics

enum class NewsEventAccessLevel(val analyticsValue: String) {
    NO_ACCESS("no_access"),
    METERED_ACCESS("metered_access"),
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement")
}

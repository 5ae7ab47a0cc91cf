/*
 * Three-state access answer; each constant carries a string form such as "access".
 */
package fi.selbenix.editions.internal.entitlements

enum class IssueAccess(val stringValue: String) {
    UNKNOWN("unknown"),
    HAS_ACCESS("access"),
    NO_ACCESS("no_access")
}

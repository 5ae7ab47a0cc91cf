/*
 * Holds a distribution authorization made of entitlements, a blob and an expiry date; the factory
 * returns null unless all three are present.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.Date

data class DistAuthorization(val entitlements: IssueAccessEntitlements, val blob: String, val expires: Date) {
    val hasExpired: Boolean
        get() {
            // Expired only once the current time is strictly after the expiry, so the exact expiry
            // instant still counts as valid.
            return Date().after(expires)
        }

    companion object {
        fun from(entitlements: IssueAccessEntitlements?, blob: String?, expires: Date?): DistAuthorization? {
            if (entitlements == null || blob == null || expires == null) {
                return null
            }

            return DistAuthorization(entitlements, blob, expires)
        }
    }
}

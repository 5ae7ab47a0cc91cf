/*
 * Access rule for one product's issues: null ranges grant every issue; otherwise a date is covered
 * when any range's first and second dates enclose it, both ends inclusive. A null date is never
 * covered.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.util.Date

data class IssueProductAccessEntitlement(
    val productTag: String,
    val ranges: List<List<Date>>?
) {
    val hasAccessToAllIssues: Boolean get() = ranges == null

    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) {
            return true
        }

        if (date == null) {
            Log.warn { "Date is null" }
            return false
        }

        return ranges?.any { it[0].time <= date.time && it[1].time >= date.time } ?: false
    }
}

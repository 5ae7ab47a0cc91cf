/*
 * Mirrors Play Billing response codes 0 to 8 as enum values; fromInt maps any other code, such as
 * 12, to the local FAILED value -100.
 */
package fi.selbenix.maggio.library.billing.operations

internal enum class PurchasePreCheckResult(val value: Int) {
    OK(0),
    CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    FAILED(-100);

    companion object {
        private val map = values().associateBy(PurchasePreCheckResult::value)
        fun fromInt(value: Int) = map[value] ?: FAILED
    }
}

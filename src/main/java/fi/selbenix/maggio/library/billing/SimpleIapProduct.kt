package fi.selbenix.maggio.library.billing

/**
 * Pairs a product id with one of four purchase states.
 */
data class SimpleIapProduct(
    val id: String,
    val state: State,
) {
    enum class State {
        PURCHASED,
        PURCHASING,
        PURCHASE_ERROR,
        UNKNOWN,
    }
}

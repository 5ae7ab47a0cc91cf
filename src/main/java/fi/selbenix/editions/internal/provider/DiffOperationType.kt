package fi.selbenix.editions.internal.provider

/**
 * The operation of one catalog diff entry: "+" adds an issue, "-" removes it.
 */
enum class DiffOperationType {
    /**
     * Each diff entry either adds or removes an issue; nothing else.
     */
    ADD,
    REMOVE,
}

/*
 * hasValue is fixed at construction from whether value is null.
 */
package fi.selbenix.common

data class Optional<out T>(val value: T?) {
    val hasValue = value != null

    companion object {
        fun <T> empty(): Optional<T> = Optional(null)
    }
}

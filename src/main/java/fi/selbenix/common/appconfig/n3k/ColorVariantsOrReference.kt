/*
 * Models a color given either inline as variants or as a reference path of strings; asRef and
 * asValue return the matching subtype or null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()

    val asRef: Ref?
        get() = this as? Ref

    val asValue: Value?
        get() = this as? Value
}

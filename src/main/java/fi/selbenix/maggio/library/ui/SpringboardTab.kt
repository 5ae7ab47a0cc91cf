/*
 * A tab identifier with the product tags it shows. It is serializable for fragment arguments and
 * compares by array content.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable {
    /**
     * Compares tag arrays element by element, since a data class compares array properties by
     * reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}

/*
 * A serializable wrapper that lets an array of tabs be stored as one bundle value.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

internal data class SpringboardTabsInfo(val productTags: Array<SpringboardTab>): Serializable {
    /**
     * Content-based equality over the tab array, relying on SpringboardTab's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTabsInfo

        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        return productTags.contentHashCode()
    }
}

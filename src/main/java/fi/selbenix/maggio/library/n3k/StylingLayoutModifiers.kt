/*
 * Holds an ordered list of modifiers and answers per-article lookups; adding returns a new
 * instance and leaves the receiver unchanged.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {

    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }

    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    /**
     * If an article has several ForceHeight entries, the first one in the list wins; null means it
     * has none.
     */
    fun forcedHeight(articleId: UUID): Double? =
        modifiers.filterIsInstance<StylingLayoutModifier.ForceHeight>()
            .find { it.articleId == articleId }?.height

    fun shouldOmitPlaceholder(articleId: UUID): Boolean =
        modifiers.any {
            (it is StylingLayoutModifier.OmitPlaceholder) && (it.articleId == articleId)
        }

    /**
     * Existing modifiers stay first, so an earlier height still wins over an added one for the
     * same article.
     */
    infix fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers =
        StylingLayoutModifiers(this.modifiers + modifiers)

    companion object {
        val empty = StylingLayoutModifiers(emptyList())
    }
}

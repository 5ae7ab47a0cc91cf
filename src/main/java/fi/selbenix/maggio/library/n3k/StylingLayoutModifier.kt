/*
 * Per-article layout instructions: leave out the placeholder, or use a fixed height.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

sealed class StylingLayoutModifier {
    data class OmitPlaceholder(val articleId: UUID) : StylingLayoutModifier()

    data class ForceHeight(val articleId: UUID, val height: Double) : StylingLayoutModifier()
}

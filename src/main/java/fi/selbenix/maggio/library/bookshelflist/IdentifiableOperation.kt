/*
 * Pairs an Operation with a UUID. Equality and hashing use only the id, so two instances with the
 * same id but different operations count as one key in sets and maps.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

data class IdentifiableOperation(
    val operation: Operation,
    val id: UUID,
) {
    override fun equals(other: Any?): Boolean {
        return if (other is IdentifiableOperation) {
            other.id == this.id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}

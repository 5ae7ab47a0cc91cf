/*
 * Commands for the list state: add and delete, follow-ups that resolve a pending add or delete by
 * its operation UUID, a refresh that replaces the items, and writing and reading the cache.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

sealed class ListAPICommand {
    class Add(val itemId: String) : ListAPICommand()

    class SaveAdded(
        val itemId: String,
        val operationId: UUID,
    ) : ListAPICommand()

    class Delete(val itemId: String) : ListAPICommand()

    class RemoveDelete(
        val itemId: String,
        val operationId: UUID,
    ) : ListAPICommand()

    /**
     * Withdraws a pending add or delete whose request failed.
     */
    class RemoveOperation(val operationId: UUID) : ListAPICommand()

    /**
     * Commands with no data are singleton objects.
     */
    object StartUpdate : ListAPICommand()

    /**
     * The set replaces the current items; duplicates are dropped according to ListAPIItem
     * equality.
     */
    class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()

    class Cache(val data: String) : ListAPICommand()

    object ReadCache : ListAPICommand()
}

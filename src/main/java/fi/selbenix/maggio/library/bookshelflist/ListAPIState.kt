/*
 * Holds the stored list items plus queued operations and derives the visible items by replaying
 * those operations.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.LinkedHashSet

data class ListAPIState(
    var items: MutableSet<ListAPIItem> = LinkedHashSet(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {
    // Items derived by replaying the queued add and delete operations in order
    val computedItems: Set<ListAPIItem>
        get() {
            // Works on a copy, so reading computedItems never changes items, and LinkedHashSet
            // keeps insertion order.
            val result = LinkedHashSet<ListAPIItem>(items)
            for (identifiableOperation in operations) {
                // GetAll adds and removes nothing, so only Add and Delete change the result.
                when (val operation = identifiableOperation.operation) {
                    is Operation.Add -> {
                        result.add(ListAPIItem(operation.item))
                    }
                    is Operation.Delete -> {
                        result.remove(ListAPIItem(operation.item))
                    }
                    is Operation.GetAll -> {
                    }
                }
            }
            return result
        }
}

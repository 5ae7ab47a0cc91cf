/*
 * Reduces list commands into a new state plus effects that do network or cache work later and feed
 * follow-up commands back through a sink. Add and Delete record a pending operation under a fresh
 * UUID, limited by maxOperations. On success they send SaveAdded or RemoveDelete followed by
 * StartUpdate, and on failure RemoveOperation, so that id links each result to its pending entry.
 * StartUpdate and ReadCache replace the items from the server or the cache. Failures go out on the
 * errors stream rather than into the state.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

/**
 * The scheduler defaults to UiScheduler, and every effect observes its network or cache result on
 * it before calling the sink.
 */
class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser
) {
    /**
     * A PublishSubject gives subscribers only the failures emitted after they subscribe; earlier
     * ones are not replayed.
     */
    private val errorPublisher = PublishSubject.create<Failure>()
    val errors: Observable<Failure> = errorPublisher

    /**
     * Only builds the next state and the effect list; the caller runs the effects and passes the
     * commands they send back into this method.
     */
    fun reduce(oldState: ListAPIState, action: ListAPICommand): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // copy() is shallow for mutable collections, so the operations list and items set are
        // copied here to keep mutations below from showing through the old state.
        val state = oldState.copy(operations = oldState.operations.toMutableList(), items = oldState.items.toMutableSet())
        when (action) {
            is ListAPICommand.Add -> {
                val operation = Operation.Add(listId, action.itemId, mapOf())
                // The check counts in-flight operations: with maxOperations 3 and three pending, a
                // fourth Add is rejected with TooManyOperations before any UUID is drawn.
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to listOf()
                }

                val id = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, id)
                // The operation is recorded before the request is built, so it counts toward the
                // limit while the request is in flight.
                state.operations.add(identifiableOperation)
                // makeAddRequest runs synchronously inside reduce; only the add call itself is
                // deferred into the effect.
                val effects = try {
                    val request = networking.makeAddRequest(operation)
                    listOf(Effect<ListAPICommand> { sink ->
                        networking.add(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = { error ->
                                    sink(ListAPICommand.RemoveOperation(id))
                                    errorPublisher.onNext(error as? Failure ?: Failure.Unknown(operation, error))
                                },
                                onSuccess = {
                                    sink(ListAPICommand.SaveAdded(action.itemId, id))
                                    sink(ListAPICommand.StartUpdate)
                                }
                            )
                    })
                } catch (e: Exception) {
                    // Missing authentication also deletes the cache and reports
                    // AuthenticationRequired; any other exception is only logged.
                    when (e) {
                        is AuthenticationNotFoundException -> {
                            cache.delete()
                            errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                        }
                        else -> Log.warn("Error creating operation for add: ${e.message}")
                    }

                    // Rolls back the entry added above, so a request that could not be built
                    // leaves no pending operation behind.
                    state.operations.remove(identifiableOperation)
                    emptyList()
                }
                return state to effects
            }
            is ListAPICommand.SaveAdded -> {
                state.items.add(ListAPIItem(action.itemId))
                // Matching is by operation id; an id not in the list leaves the operations
                // unchanged.
                state.operations.removeAll { it.id == action.operationId }
                return state to listOf()
            }
            is ListAPICommand.Delete -> {
                val operation = Operation.Delete(listId, action.itemId)
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to listOf()
                }

                val id = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, id)
                state.operations.add(identifiableOperation)
                // Mirrors the add path, but every exception here, including missing
                // authentication, is only logged, and the cache is kept.
                val effects = try {
                    val request = networking.makeDeleteRequest(operation)
                    listOf(Effect<ListAPICommand> { sink ->
                        networking.delete(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = { error ->
                                    sink(ListAPICommand.RemoveOperation(id))
                                    errorPublisher.onNext(error as? Failure ?: Failure.Unknown(operation, error))
                                },
                                onSuccess = {
                                    sink(ListAPICommand.RemoveDelete(action.itemId, id))
                                    sink(ListAPICommand.StartUpdate)
                                }
                            )
                    })
                } catch (e: Exception) {
                    Log.warn("Error creating operation for delete: ${e.message}")
                    state.operations.remove(identifiableOperation)
                    emptyList()
                }
                return state to effects
            }
            is ListAPICommand.RemoveDelete -> {
                // Removes the deleted item and clears its pending operation in the same step.
                state.items.remove(ListAPIItem(action.itemId))
                state.operations.removeAll { it.id == action.operationId }
                return state to listOf()
            }
            is ListAPICommand.RemoveOperation -> {
                // Sent when a request fails: the pending entry goes away and the items are left as
                // they were.
                state.operations.removeAll { it.id == action.operationId }
                return state to listOf()
            }
            ListAPICommand.StartUpdate -> {
                // StartUpdate is not limited by maxOperations and records no pending operation. On
                // success, Cache is sent before UpdateWithItems, so the raw data is stored before
                // the items are replaced.
                val effects = try {
                    val request = networking.makeGetAllRequest()
                    listOf(Effect<ListAPICommand> { sink ->
                        networking.getAll(request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onSuccess = {
                                    sink(ListAPICommand.Cache(it.rawData))
                                    sink(ListAPICommand.UpdateWithItems(it.listAPIData.lists.mapToItem(listId).toSet()))
                                },
                                onError = { error -> errorPublisher.onNext(error as? Failure ?: Failure.Unknown(Operation.GetAll, error)) }
                            )
                    })
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Without authentication, the cached data, the items and all pending
                    // operations are wiped together.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        state.items.clear()
                        state.operations.clear()
                    }
                    emptyList()
                }
                return state to effects
            }
            is ListAPICommand.UpdateWithItems -> {
                // Replaces the whole set, so any local item missing from the new data is dropped.
                state.items = action.items.toMutableSet()
                return state to listOf()
            }
            is ListAPICommand.Cache -> {
                // The write happens inside reduce and produces no follow-up effects.
                cache.cache(action.data)
                return state to listOf()
            }
            is ListAPICommand.ReadCache -> {
                val effects = try {
                    // The try covers only building the effect list. Reading and parsing happen
                    // later, inside the success callback on the scheduler.
                    listOf(Effect<ListAPICommand> { sink ->
                        cache.read()
                            .observeOn(scheduler)
                            .subscribeBy(onError = {}) { rawBookshelfData ->
                                val bookshelfListData = bookshelfListParser.parse(rawBookshelfData)
                                // A failed cache read (no cache file yet on a first start) leaves
                                // the items as they are; only the success path updates items.
                                sink(ListAPICommand.UpdateWithItems(bookshelfListData.lists.mapToItem(listId).toSet()))
                            }
                    })
                } catch (e: Exception) {
                    // Only exceptions thrown while building the effect are logged here, and the
                    // state comes back unchanged.
                    Log.warn("Error reading cache: ${e.message}")
                    emptyList()
                }
                return state to effects
            }
        }
    }
}

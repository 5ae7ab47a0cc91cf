/*
 * Sets up a list service for one list id by handing the constructor arguments to a ListAPIReducer
 * and running it inside a ReducerStore on the given looper. Each public method only sends a
 * command to the store. Callers watch one merged stream of reducer failures and old-to-new state
 * changes.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import java.util.UUID

class ListAPIService(
    listId: String,
    limit: Int,
    networking: ListAPINetworking,
    bookshelfListParser: ListAPIParser,
    cache: ListAPICache,
    uuidSource: () -> UUID = { UUID.randomUUID() },
    looper: Looper? = Looper.getMainLooper(),
    scheduler: Scheduler = UiScheduler.scheduler
) {

    private val reducer =
        ListAPIReducer(listId, limit, networking, scheduler, uuidSource, cache, bookshelfListParser)
    private val store = ReducerStore(ListAPIState(), Reducer(reducer::reduce), looper)

    // Reducer errors and store updates go into a single stream, so subscribers get failures and
    // state transitions through one path.
    val events: Observable<Event> = Observable.merge(
        reducer.errors.map { Event.ServiceFailure(it) },
        store.valueObservable.map { Event.StateUpdate(it.old, it.new) }
    )

    init {
        // The cache is read at construction, after the store exists and before any caller command.
        store.send(ListAPICommand.ReadCache)
    }

    fun update() {
        store.send(ListAPICommand.StartUpdate)
    }

    fun add(itemId: String) {
        store.send(ListAPICommand.Add(itemId))
    }

    fun delete(itemId: String) {
        store.send(ListAPICommand.Delete(itemId))
    }

    fun getState(): ListAPIState {
        return store.currentValue
    }
}

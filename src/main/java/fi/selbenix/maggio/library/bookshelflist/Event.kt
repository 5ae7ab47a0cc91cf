/*
 * An event carries either a failed service call or a state change, holding the state before and
 * after it.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Event {
    class ServiceFailure(val error: Failure) : Event()

    class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
}

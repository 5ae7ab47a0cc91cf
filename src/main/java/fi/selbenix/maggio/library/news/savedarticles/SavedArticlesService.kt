package fi.selbenix.maggio.library.news.savedarticles

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Service handling a saved articles list that's backed by the [ListAPIService].
 */
public class SavedArticlesService(
    private val listService: ListAPIService,
    private val context: Context,
) {
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    private val statePublisher: BehaviorSubject<Set<String>> = BehaviorSubject.create()
    private val loginRequiredPublisher: PublishSubject<Unit> = PublishSubject.create()

    /** The articles currently in the list. */
    public val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)

    /** A publisher that fires an event when the service needs a sign in to continue. */
    public val loginRequired: Observable<Unit> get() = loginRequiredPublisher

    init {
        // Every state update replaces the whole set with the item ids, so duplicates collapse and
        // order is lost.
        listService.events.subscribeBy(
            onError = { error -> Log.error("List api service error", error) },
            onNext = { event ->
                when (event) {
                    is Event.StateUpdate -> statePublisher.onNext(event.new.items.map { it.id }.toSet())
                    is Event.ServiceFailure -> {
                        // Authentication failures never show a toast; they only fire loginRequired
                        // so the caller can start a sign-in.
                        if (event.error is Failure.AuthenticationRequired) {
                            loginRequiredPublisher.onNext(Unit)
                        } else {
                            // For other errors display a toast.
                            toastTextFromFailure(event.error)?.let {
                                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            },
        ).disposeIn(disposeBag)
    }

    /** Return a string which contains an error description that can be shown to the user. */
    private fun toastTextFromFailure(failure: Failure): String? {
        // This when has no else branch, so a new Operation subtype must be handled here before it
        // compiles.
        val operationErrorText = when(failure.operation) {
            is Operation.Add -> "Article saving failed."
            is Operation.Delete -> "Saved article removal failed."
            is Operation.GetAll ->
                // If getting the list fails because there's no network connectivity don't bother notifying the user.
                if (failure is Failure.NetworkError)
                    // Returning here skips the cause text entirely, so no toast is shown for a
                    // failed GetAll with no network.
                    return null
                else
                    "Saved articles retrieval failed."
        }

        val causeText = when(failure) {
            is Failure.TooManyOperations -> "Service busy. Please try again later."
            is Failure.NetworkError -> "Network error. Please try again later."
            else -> "Internal error."
        }

        // Combines both parts into one sentence pair, e.g. "Article saving failed. Network error.
        // Please try again later."
        return "$operationErrorText $causeText"
    }

    /** Remove a article identified by [publisherId] from the list. */
    public fun forgetArticle(publisherId: String) {
        // Blank ids are ignored silently rather than sent to the list service.
        if (publisherId.isBlank()) {
            return
        }

        listService.delete(publisherId)
    }

    /** Add a article identified by [publisherId] to the list. */
    public fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }

        listService.add(publisherId)
    }

    /**
     * Toggle a article identified by [publisherId] on or off in the list as appropriate (ie. if the
     * article is currently in the list, delete it and vice versa).
     */
    public fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }

        // Before the first state update articles.value is null, so the toggle always saves rather
        // than deletes.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    /**
     * Update the list state.
     */
    public fun update() {
        listService.update()
    }
}

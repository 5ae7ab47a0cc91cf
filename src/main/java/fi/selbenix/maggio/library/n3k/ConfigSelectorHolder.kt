package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Holds the current selector. Subscribers to specObservable follow whichever selector was injected
 * and get its latest selection.
 */
object ConfigSelectorHolder {
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable: CurrentValueObservable<ConfigSelector> = CurrentValueObservable(behaviorSubject)
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.switchMap { it }

    fun inject(configSelector: ConfigSelector) {

        // Each injected selector replaces the previous one as the inner source for
        // specObservable.
        behaviorSubject.onNext(configSelector)
    }
}

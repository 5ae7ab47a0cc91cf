package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * A convenience utility for holding on to a single value that is updated from time to time.
 */
class ProviderCurrentValueWrapper<T : Any> {
  /**
   * Until the first update, value is null and isSet is false; subscribers receive nothing until
   * then.
   */
  private val subject = BehaviorSubject.create<T>()
  val observable = CurrentValueObservable(subject)

  val value: T?
    get() = subject.value

  val isSet: Boolean
    get() = subject.hasValue()

  fun update(newValue: T) {
    subject.onNext(newValue)
  }
}

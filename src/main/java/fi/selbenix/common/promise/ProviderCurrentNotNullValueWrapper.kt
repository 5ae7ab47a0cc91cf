package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * A convenience utility for holding on to a single value that is updated from time to time.
 */
class ProviderCurrentNotNullValueWrapper<T : Any>(value: T) {
  /**
   * The constructor value is pushed at once, so value always has something to return and
   * subscribers see the latest value immediately.
   */
  private val subject = BehaviorSubject.create<T>()
  val observable = CurrentValueObservable(subject)

  val value: T
    get() = subject.value

  init {
    update(value)
  }

  fun update(newValue: T) {
    subject.onNext(newValue)
  }
}

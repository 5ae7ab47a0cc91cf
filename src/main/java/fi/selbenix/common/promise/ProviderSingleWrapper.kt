/*
 * Holds a non-null value that is set once through a SingleSubject. Callbacks given to get(block)
 * run when the value arrives, and get() returns null until then, so isSet is what tells an unset
 * value apart.
 */
package fi.selbenix.common.promise

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * A convenience utility for the users of a [ProviderSingle] to make promises.
 */
class ProviderSingleWrapper<T : Any> {
  private val singleSubject = SingleSubject.create<T>()
  val single: Single<T> = singleSubject

  fun get(block: (T) -> Unit) {
    singleSubject.subscribe { value ->
      block(value)
    }
  }

  fun get(): T? {
    return if (singleSubject.hasValue()) {
      singleSubject.blockingGet()
    } else {
      null
    }
  }

  val isSet: Boolean
    get() = singleSubject.hasValue()

  fun set(value: T) {
    singleSubject.onSuccess(value)
  }
}

/*
 * Holds a value that is set once and may be null, wrapped in Optional so that null can still
 * complete the SingleSubject. Callbacks passed to get(block) run once the value is set, while
 * get() returns null both before then and when the value set was null.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * A convenience utility for the users of a [ProviderSingleOptional] to make promises.
 */
class ProviderSingleOptionalWrapper<T> {
  private val singleSubject = SingleSubject.create<Optional<T>>()
  val single: Single<Optional<T>> = singleSubject

  fun get(block: (T?) -> Unit) {
    singleSubject.subscribe { optional ->
      block(optional.value)
    }
  }

  fun get(): T? {
    return if (singleSubject.hasValue()) {
      singleSubject.blockingGet().value
    } else {
      null
    }
  }

  fun set(o: T?) {
    singleSubject.onSuccess(Optional(o))
  }
}

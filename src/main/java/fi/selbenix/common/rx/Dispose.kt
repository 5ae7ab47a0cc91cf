/*
 * Adds a disposable to a composite so they dispose together.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

fun Disposable.disposeIn(cd: CompositeDisposable) {
    cd.add(this)
}

/*
 * Exposes a saved-article set to expressions as a namespace: "contains" and "toggle" resolve to
 * one-argument functions built by makeFunc1. "contains" answers from the set's current value.
 * "toggle" only builds a Toggle value, and the toggle callback runs once toggleSaved receives that
 * value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.maggio.library.n3k.functions.makeFunc1
import fi.selbenix.rxjava.subjects.BehaviorSubject

class SavedArticles(val currentArticles: CurrentValueObservable<Set<String>>, private val toggle: (String) -> Unit) : EvaluationNamespace {
    constructor() : this(CurrentValueObservable(BehaviorSubject.create()), {})

    val name = "savedArticles"

    override fun get(name: String): Any? = when (name) {
        "contains" -> makeFunc1({ publisherId: String -> contains(publisherId) }, { it as? String })
        "toggle" -> makeFunc1({ publisherId: String -> Toggle(publisherId) }, { it as? String })
        else -> null
    }

    fun contains(publisherId: String): Boolean {
        // A missing current value counts as not saved.
        return currentArticles.value?.contains(publisherId) ?: false
    }

    data class Toggle(var publisherId: String)

    fun toggleSaved(value: Toggle) {
        toggle(value.publisherId)
    }
}

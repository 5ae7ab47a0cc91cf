/*
 * A one-shot cancellation flag with a single callback. Equality and the hash come from a random
 * integer, so two tokens built with the same value are equal.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

class CancelToken(private val randomValue: Int = Random.Default.nextInt())
{
    private var whenCancelled: (() -> Unit)? = null
    private var isCancelled: Boolean = false

    override operator fun equals(other: Any?): Boolean {
        return this === other || (other?.javaClass == CancelToken::class.java && randomValue == (other as CancelToken).randomValue)
    }

    override fun hashCode() = randomValue

    fun isCancelled() = isCancelled

    fun whenCancelled(completion: () -> Unit) {
        // Replaces any earlier callback. A callback registered after cancel() is never run.
        whenCancelled = completion
    }

    fun cancel() {
        if (isCancelled)
            return
        isCancelled = true
        whenCancelled?.invoke()
        whenCancelled = null
    }
}

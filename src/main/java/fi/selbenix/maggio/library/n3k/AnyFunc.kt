package fi.selbenix.maggio.library.n3k

/**
 * A function callable from expressions; it gets its arguments already evaluated, nulls included.
 */
fun interface AnyFunc {
    /**
     * The result is Any?, so a function may return null as a value.
     */
    fun run(args: List<Any?>): Any?
}

package fi.selbenix.maggio.library.news

/**
 * A view kept in a pool and handed out again; [reuseIdentifier] names the pool it belongs to.
 */
interface ReusableObject {
    /**
     * Called before the view is handed out again, to clear state from its last use.
     */
    fun prepareForReuse()
    val reuseIdentifier: String
}

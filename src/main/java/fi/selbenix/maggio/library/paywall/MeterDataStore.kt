package fi.selbenix.maggio.library.paywall

/**
 * Persists the paywall meter's values under a key; a null map clears the key.
 */
interface MeterDataStore {
    /**
     * Null when nothing is stored under the key, also after a set with null.
     */
    fun get(key: String): Map<String, Any>?
    fun set(key: String, map: Map<String, Any>?)
}

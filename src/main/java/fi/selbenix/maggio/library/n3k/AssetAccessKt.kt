@file:JvmName("AssetAccessKt")

package fi.selbenix.maggio.library.n3k

import android.util.LruCache

// Wraps f so that its non-null results are kept in the given cache.
internal fun <V: Any> memoized(cache: LruCache<String, V>, f: (String) -> V?) = { key: String ->
    cache.get(key) ?: f(key)?.also {
        // Only non-null results are stored. A cache hit therefore never hides a later successful
        // load.
        cache.put(key, it)
    }
}

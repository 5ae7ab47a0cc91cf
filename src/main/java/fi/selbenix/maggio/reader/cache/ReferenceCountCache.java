/*
 * Wraps an LruCache whose values are ReferenceCount wrappers, so an entry that leaves the LRU is
 * freed only after every holder has released it. put retains the new wrapper for the caller, and
 * get retains it on a hit. When the LRU drops an entry, entryRemoved parks the wrapper in
 * mRetainedObjects and releases the cache's own reference. The last release calls onFree, which
 * unparks the wrapper and calls the entryFreed hook.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.LruCache;

import fi.selbenix.common.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceCountCache<T> {

    /**
     * Keeps wrappers that have left the LRU but still have outside holders.
     */
    private final Set<ReferenceCount<T>> mRetainedObjects = Collections.synchronizedSet(new HashSet<ReferenceCount<T>>());
    private final LruCache<String, ReferenceCount<T>> mCache;

    public ReferenceCountCache(final int size) {

        // The size limit uses whatever units sizeOf returns.
        mCache = new LruCache<String, ReferenceCount<T>>(size) {
            @Override
            public int sizeOf(final String key, final ReferenceCount<T> value) {
                return ReferenceCountCache.this.sizeOf(key, value);
            }

            @Override
            public void entryRemoved(final boolean evicted, final String key, final ReferenceCount<T> oldValue,
                                        final ReferenceCount<T> newValue) {
                synchronized (ReferenceCountCache.this) {
                    // The wrapper must be added before release. If this release drops the count to
                    // zero, onFree then finds and removes it; in the reverse order it would stay
                    // in the set for good.
                    mRetainedObjects.add(oldValue);
                    oldValue.release();
                }
            }
        };
    }

    private void onFree(final ReferenceCount<T> ref, final T object) {
        synchronized (this) {
            mRetainedObjects.remove(ref);
            entryFreed(object);
            Log.verbose("Retained objects after free: " + mRetainedObjects.size());
        }
    }

    public void entryFreed(final T object) {
    }

    public final void evictAll() {
        synchronized (this) {
            // Each evicted entry passes through entryRemoved first. Clearing then forgets wrappers
            // still held outside, and their later release still reaches entryFreed.
            mCache.evictAll();
            mRetainedObjects.clear();
        }
    }

    public final ReferenceCount<T> get(final String key) {
        synchronized (this) {
            final ReferenceCount<T> value = mCache.get(key);
            if (value != null) {
                // On a hit the caller owns one reference and must release it once. A miss returns
                // null and retains nothing.
                value.retain();
            }
            return value;
        }
    }

    public final ReferenceCount<T> put(final String key, final T object) {
        synchronized (this) {
            final ReferenceCount<T> value = new ReferenceCount<>(object, new ReferenceCount.ReferenceCountListener<T>() {
                @Override
                public void onFree(final ReferenceCount<T> ref, final T object) {
                    ReferenceCountCache.this.onFree(ref, object);
                }
            });
            // The count goes from 1 to 2: one reference for the cache, released on removal, and
            // one for the caller.
            value.retain();
            mCache.put(key, value);
            return value;
        }
    }

    public final synchronized int hitCount() {
        return mCache.hitCount();
    }

    public final synchronized int maxSize() {
        return mCache.maxSize();
    }

    public final synchronized int missCount() {
        return mCache.missCount();
    }

    public final synchronized int size() {
        return mCache.size();
    }

    public int sizeOf(final String key, final ReferenceCount<T> value) {
        return 1;
    }

    public final synchronized Map<String, ReferenceCount<T>> snapshot() {
        return mCache.snapshot();
    }
}

/*
 * Keeps a registry of ImageCache instances keyed by integer id. Each id is registered once through
 * one of the setUpCache overloads, which all end in the ImageCache overload, and is then looked up
 * with getCache, which throws IllegalArgumentException for an id that was never registered.
 * clearAllCaches empties the memory cache of every registered cache but keeps the caches
 * themselves registered.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

import fi.selbenix.maggio.reader.cache.ImageCache.ImageCacheParams;

public class ImageCacheManager {

    public static final int CACHE_ID_THUMBNAILS = 1;
    public static final int CACHE_ID_FULLSIZE = 2;

    private SparseArray<ImageCache> mCaches;

    /**
     * initialSize only presizes the SparseArray; it does not limit how many caches can be
     * registered.
     */
    public ImageCacheManager(final int initialSize) {
        mCaches = new SparseArray<>(initialSize);
    }

    public void clearAllCaches() {
        for (int i = 0, n = mCaches.size(); i < n; ++i) {
            mCaches.get(mCaches.keyAt(i)).clearCache();
        }
    }

    public ImageCache getCache(final int cacheId) {
        final ImageCache cache = mCaches.get(cacheId);

        if (cache == null) {
            throw new IllegalArgumentException("no such cache: " + cacheId);
        }
        return cache;
    }

    /**
     * A float argument such as 0.25f picks this overload. An int argument picks the count overload
     * instead. The percent must lie within 0.01 to 0.8, or IllegalArgumentException is thrown
     * before anything is registered. The size is measured in bytes.
     */
    public void setUpCache(final int cacheId, final float memCacheSizePercent) {
        final ImageCacheParams cacheParams = new ImageCacheParams();

        cacheParams.setMemCacheSizePercent(memCacheSizePercent);
        setUpCache(cacheId, ImageCache.newInstance(cacheParams));
    }

    /**
     * The kind becomes CACHE_KIND_COUNT, so each entry weighs 1 and the value is a maximum number
     * of entries.
     */
    public void setUpCache(final int cacheId, final int memCacheSizeCount) {
        final ImageCacheParams cacheParams = new ImageCacheParams();

        cacheParams.setMemCacheSizeCount(memCacheSizeCount);
        setUpCache(cacheId, ImageCache.newInstance(cacheParams));
    }

    public void setUpCache(final int cacheId, final ImageCache cache) {
        // A second registration under the same id throws, so an existing cache is never replaced.
        if (mCaches.get(cacheId) != null) {
            throw new IllegalStateException("cache already exists: " + cacheId);
        }
        mCaches.put(cacheId, cache);
    }
}

package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Memory cache of TiledBitmaps keyed by string. Entries are reference counted so a bitmap in use
 * is not handed out for reuse. Single bitmaps freed from the cache go into a soft-referenced set
 * that decoders take inBitmap targets from.
 */
public class ImageCache {

    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    /**
     * 5,242,880, meaningful as a byte limit only in bytes mode.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private static final int DEFAULT_CACHE_KIND = ImageCache.CACHE_KIND_BYTES;

    private static final String TAG = "ImageCache";
    public static final int CACHE_KIND_BYTES = 1;
    public static final int CACHE_KIND_COUNT = 2;

    public static final boolean LOG_STATS = true;
    private ImageCacheParams mCacheParams;
    private ReferenceCountCache<TiledBitmap> mMemoryCache;
    /**
     * Soft references let the GC reclaim idle reusable bitmaps. Cleared ones are pruned lazily in
     * getBitmapFromReusableSet.
     */
    private Set<SoftReference<Bitmap>> mReusableBitmaps;
    private Stats mStats;


    /**
     * Creating a new ImageCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    private ImageCache(final ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Example: out 2000x1500 with inSampleSize 2 gives 1000x750. With an ARGB_8888 candidate that
     * is 3,000,000 bytes, and the candidate fits if its allocation is at least that. Sizing uses
     * the candidate's config. inSampleSize must be non-zero.
     */
    private static boolean canUseForInBitmap(final Bitmap candidate, final BitmapFactory.Options targetOptions) {
        // We can re-use if the byte size of the new bitmap is smaller than
        // the reusable bitmap candidate allocation byte count.
        final int width = targetOptions.outWidth / targetOptions.inSampleSize;
        final int height = targetOptions.outHeight / targetOptions.inSampleSize;
        final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * Looks the fragment up by TAG so every caller with the same FragmentManager shares one
     * holder.
     */
    private static RetainFragment findOrCreateRetainFragment(final FragmentManager fm) {
        final RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            final RetainFragment fr = new RetainFragment();
            final FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(fr, TAG);
            fragmentTransaction.commitAllowingStateLoss();
            return fr;
        } else {
            return fragment;
        }
    }

    /**
     * @param config The bitmap config.
     * @return The number of bytes per pixel for the config.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        // Any other config counts as 1 byte per pixel.
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    /**
     * Locate an existing instance of this cache or create a new one.
     *
     * @param fragmentManager The fragmentManager to use when trying to locate the retain fragment.
     * @param cacheParams     The cache parameters to use if a new cache holder fragment needs to be created.
     * @return The new instance of this cache.
     */
    public static ImageCache getInstance(final FragmentManager fragmentManager,
                                         final ImageCacheParams cacheParams) {

        // cacheParams apply only when the fragment holds no cache yet. Later calls return the
        // stored cache and ignore them.
        final RetainFragment fragment = findOrCreateRetainFragment(fragmentManager);
        ImageCache cache = (ImageCache) fragment.getObject();

        if (cache == null) {
            cache = new ImageCache(cacheParams);
            fragment.setObject(cache);
        }
        return cache;
    }

    /**
     * Initialize the cache
     */
    private void init(final ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // When disabled, mMemoryCache and mReusableBitmaps stay null. Adds then return null and
        // lookups find nothing.
        if (mCacheParams.memoryCacheEnabled) {

            // Synchronized because entryFreed adds from whichever thread drops the last reference.
            // Iterating still needs an explicit lock on the set.
            mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

            // The capacity unit follows sizeOf below: bytes in bytes mode, entries in count mode.
            mMemoryCache = new ReferenceCountCache<TiledBitmap>(mCacheParams.memCacheSize) {

                /**
                 * Measure item size in bytes or as a single unit, depending on the cache kind
                 */
                @Override
                public int sizeOf(final String key, final ReferenceCount<TiledBitmap> tiledBitmap) {
                    if (cacheParams.kind == CACHE_KIND_BYTES) {
                        return tiledBitmap.getObject().sizeOf();
                    } else if (cacheParams.kind == CACHE_KIND_COUNT) {
                        return 1;
                    } else {
                        Log.error("Unknown cache size kind " + cacheParams.kind + ".");
                        return 1;
                    }
                }

                @Override
                public void entryFreed(final TiledBitmap tiledBitmap) {
                    // Only single-tile entries feed the reusable set. Multi-tile bitmaps are left
                    // to the GC.
                    if ((tiledBitmap.bitmaps.length == 1) && (tiledBitmap.bitmaps[0] != null)) {
                        mReusableBitmaps.add(new SoftReference<>(tiledBitmap.bitmaps[0]));
                    }
                }
            };
        }
    }

    /**
     * Adds a bitmap to the memory cache.
     *
     * @param data     Unique identifier for the bitmap to store
     * @param bitmaps Bitmaps to store
     */
    public ReferenceCount<TiledBitmap> addBitmapToCache(final String data, final TiledBitmap bitmaps) {

        // Null key or value is not cached and yields null.
        if (data == null || bitmaps == null) {
            return null;
        }

        ReferenceCount<TiledBitmap> result = null;

        // Add to memory cache
        if (mMemoryCache != null) {
            // The returned reference is already retained for the caller, who must release it.
            result = mMemoryCache.put(data, bitmaps);
        }

        return result;
    }

    /**
     * Clears the memory cache.
     */
    public void clearCache() {

        // Entries still held elsewhere lose only the cache's reference. They are freed when their
        // last holder releases.
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    public String dumpToString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("ImageCache@" + Integer.toHexString(hashCode()) + "{");
        sb.append(" mMemoryCache.size: " + ((mMemoryCache != null) ? mMemoryCache.size() : "N/A"));
        sb.append(", mReusableBitmaps.size: " + ((mReusableBitmaps != null) ? mReusableBitmaps.size() : "N/A"));

        // Sanity logging
        if (mReusableBitmaps != null) {
            for (final SoftReference<Bitmap> reusableBitmap : mReusableBitmaps) {
                final Bitmap bitmap = reusableBitmap.get();

                if (bitmap != null) {
                    sb.append("\n\treusable bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        }
        sb.append("\n}");

        return sb.toString();
    }

    /**
     * @param data Unique identifier for the bitmap to look up
     */
    public ReferenceCount<TiledBitmap> getBitmapFromMemCache(final String data) {
        if (mMemoryCache != null) {
            // A hit is retained for the caller, who must release it.
            return mMemoryCache.get(data);
        } else {
            return null;
        }
    }

    /**
     * Returns a mutable bitmap whose allocation fits the options' sampled size, or null. It is
     * removed from the set so two decodes never share it.
     */
    public Bitmap getBitmapFromReusableSet(final BitmapFactory.Options options) {
        Bitmap bitmap = null;

        // isEmpty is a cheap check outside the lock. The loop runs under the lock.
        if ((mReusableBitmaps != null) && !mReusableBitmaps.isEmpty()) {
            synchronized (mReusableBitmaps) {
                for (final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator(); iterator.hasNext();) {
                    final Bitmap item = iterator.next().get();

                    // Immutable bitmaps cannot be inBitmap targets, so they are dropped together
                    // with cleared references.
                    if ((item != null) && item.isMutable()) {

                        // Check to see it the item can be used for inBitmap
                        if (canUseForInBitmap(item, options)) {
                            bitmap = item;
                            // Remove from reusable set so it can't be used again
                            iterator.remove();
                            break;
                        }
                    } else {
                        // Remove from the set if the reference has been cleared
                        iterator.remove();
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Created lazily on first use without locking.
     */
    public Stats getStats() {
        if (mStats == null) {
            mStats = new Stats();
        }
        return mStats;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("ImageCache@" + Integer.toHexString(hashCode()) + "{");
        sb.append(" mMemoryCache.size: " + ((mMemoryCache != null) ? mMemoryCache.size() : "N/A"));
        sb.append(", mReusableBitmaps.size: " + ((mReusableBitmaps != null) ? mReusableBitmaps.size() : "N/A"));
        sb.append("}");

        return sb.toString();
    }

    /**
     * Get the size in bytes of a bitmap.
     *
     * @param value
     * @return size in bytes
     */
    public static int getBitmapSize(final Bitmap value) {
        // Pixel-data size at the current dimensions. This can be below getAllocationByteCount for
        // a bitmap that was reused.
        return value.getByteCount();
    }

    /**
     * Not held by a retained fragment, so it is not kept across configuration changes.
     */
    public static ImageCache newInstance(final ImageCacheParams cacheParams) {
        return new ImageCache(cacheParams);
    }

    /**
     * This class holds our bitmap caches (memory). It is needed to
     * maintain our memory cache during loss of configuration, e.g.
     * rotation. It is used by the separate FragmentManager mechanism
     * provided by Android.
     */
    public static class RetainFragment extends Fragment {

        private Object mObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Get the stored object.
         *
         * @return The stored object
         */
        public Object getObject() {
            return mObject;
        }

        /**
         * Store an object in this fragment.
         *
         * @param object The object to store
         */
        public void setObject(final Object object) {
            mObject = object;
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {

        public int memCacheSize = DEFAULT_CACHE_SIZE;
        public int kind = DEFAULT_CACHE_KIND;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;

        /**
         * Sets the memory cache size based on a count of items.
         *
         * @param memCacheSize Number of items for memory cache.
         */
        public void setMemCacheSizeCount(final int memCacheSize) {
            // Each entry then weighs 1, so memCacheSize is an entry count.
            this.memCacheSize = memCacheSize;
            this.kind = CACHE_KIND_COUNT;
        }

        /**
         * Sets the memory cache size based on a percentage of the max available VM memory. Eg.
         * setting percent to 0.2 would set the memory cache to one fifth of the available memory.
         * Throws {@link IllegalArgumentException} if percent is < 0.01 or > .8.
         *
         * @param percent Percent of available app memory to use to size memory cache
         */
        public void setMemCacheSizePercent(final float percent) {
            // Example: 0.2 of a 268,435,456-byte maxMemory gives 53,687,091. kind is left as is,
            // so this is a byte limit only while kind is CACHE_KIND_BYTES.
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }

    /**
     * Per-size decode counters. dumpToString reads the outer cache's fields, so it needs the
     * memory cache enabled.
     */
    public class Stats {

        public class StatsEntry {

            public long numDecoded;
            public long numReused;
            public long numCacheHit;
            public long numReuseFound;
        }

        private HashMap<String, StatsEntry> mStatsMap;
        private StringBuilder mBuilder;

        public Stats() {
            mStatsMap = new HashMap<>();
            mBuilder = new StringBuilder();
        }

        public String dumpToString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Stats");
            sb.append(", reusable size: " + mReusableBitmaps.size());
            sb.append(", memory hits/misses: " + mMemoryCache.hitCount() + "/" + mMemoryCache.missCount());
            // Sizes are divided by 1024, which gives KiB in bytes mode.
            sb.append(", memory alloc/max/%: " + mMemoryCache.size() / 1024f + "/" + mMemoryCache.maxSize() / 1024f +
                    "/" + (int) ((float) mMemoryCache.size() / mMemoryCache.maxSize() * 100f));

            for (final Map.Entry<String, StatsEntry> entry : mStatsMap.entrySet()) {
                final StatsEntry statsEntry = entry.getValue();
                sb.append(", {");
                sb.append(entry.getKey());
                sb.append(", decoded: " + statsEntry.numDecoded);
                sb.append(", reuse try/actual: " + statsEntry.numReused + "/" + statsEntry.numReuseFound);
                sb.append("}");
            }

            return sb.toString();
        }

        /**
         * Key is "WIDTHxHEIGHT", e.g. "1024x768". The shared builder makes this unsafe for
         * concurrent callers.
         */
        public StatsEntry get(final int width, final int height) {
            mBuilder.setLength(0);
            mBuilder.append(width);
            mBuilder.append('x');
            mBuilder.append(height);

            final String key = mBuilder.toString();
            StatsEntry entry = mStatsMap.get(key);
            if (entry == null) {
                entry = new StatsEntry();
                mStatsMap.put(key, entry);
            }
            return entry;
        }

        /**
         * A null Boolean counts as false.
         */
        public void log(final int width,
                        final int height,
                        final Boolean decoded,
                        final Boolean reused,
                        final Boolean cacheHit,
                        final Boolean reuseFound) {
            final StatsEntry entry = get(width, height);

            if (Boolean.TRUE.equals(decoded)) {
                ++entry.numDecoded;
            }
            if (Boolean.TRUE.equals(reused)) {
                ++entry.numReused;
            }
            if (Boolean.TRUE.equals(cacheHit)) {
                ++entry.numCacheHit;
            }
            if (Boolean.TRUE.equals(reuseFound)) {
                ++entry.numReuseFound;
            }
        }
    }
}

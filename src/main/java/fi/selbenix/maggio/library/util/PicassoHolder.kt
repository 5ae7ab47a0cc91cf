/*
 * Creates two Picasso instances and hands them out through single subjects. The main instance has
 * a 50 MB memory cache, which is also exposed on its own. The photo gallery instance has a
 * separate 15 MB cache. Callers subscribe to the Single getters and receive the values once
 * configure has finished, including callers that subscribed before it ran. configure builds the
 * downloaders on the io scheduler, then builds the Picasso objects on the UI scheduler and
 * completes the subjects.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import org.chromium.net.CronetEngine

object PicassoHolder {
    /**
     * The getters only return the subjects; the values arrive later from configure.
     */
    @get:Synchronized
    val picasso: Single<Picasso>
        get() = picassoSubject

    @get:Synchronized
    val lruCache: Single<LruCache>
        get() = lruCacheSubject

    @get:Synchronized
    val photoGalleryPicasso: Single<Picasso>
        get() = photoGalleryPicassoSubject

    private fun buildPicassos(context: Context, downloaders: Pair<PicassoCronetDownloader, PicassoCronetDownloader>): Pair<Picasso, Picasso> {
        val downloader = downloaders.first
        val photoGalleryDownloader = downloaders.second
        // 50 MB expressed in bytes. The cache subject completes here, before either Picasso
        // subject.
        val lruCache = LruCache(50 * 1024 * 1024)
        lruCacheSubject.onSuccess(lruCache)
        val picasso = Picasso.Builder(context)
            .downloader(downloader)
            .memoryCache(lruCache)
            .build()
        val photoGalleryPicasso = Picasso.Builder(context)
            .downloader(photoGalleryDownloader)
            .memoryCache(LruCache(15 * 1024 * 1024))
            .build()
        return Pair(picasso, photoGalleryPicasso)
    }

    fun configure(context: Context, cronetEngine: CronetEngine?) {
        val networkStateProvider = NetworkStateProvider(context)
        // Unit is only a start signal, so the following map can run on the io scheduler.
        Single.just(Unit) // Observe on io thread
                .observeOn(Schedulers.io())
                .map {
                    // Builds downloaders on io thread
                    Pair(
                        PicassoCronetDownloader.create(context, networkStateProvider),
                        cronetEngine?.let {
                            // With a Cronet engine, the gallery downloader uses it. Otherwise it
                            // gets a context-based downloader with a separate cache named
                            // photo-cache.
                            PicassoCronetDownloader.create(networkStateProvider, cronetEngine)
                        } ?: PicassoCronetDownloader.create(context, networkStateProvider, "photo-cache")
                    )
                }
                .observeOn(UiScheduler.scheduler) // Observe building on ui thread
                .map { buildPicassos(context, it) } // Build on ui thread
                .subscribeBy { result ->
                    picassoSubject.onSuccess(result.first)
                    photoGalleryPicassoSubject.onSuccess(result.second)
                }
    }

    /**
     * These subjects are created together with the object, so the getters are valid before
     * configure is called.
     */
    private val picassoSubject: SingleSubject<Picasso> = SingleSubject.create()
    private val photoGalleryPicassoSubject: SingleSubject<Picasso> = SingleSubject.create()
    private val lruCacheSubject: SingleSubject<LruCache> = SingleSubject.create()
}

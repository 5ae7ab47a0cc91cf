package fi.selbenix.maggio.library.news

import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.util.PicassoHolder
import java.net.URL
import java.util.concurrent.Executor

/**
 * Fetches the given urls with the default [Picasso] configuration, ensuring that the download if any
 * is written to the disk cache.
 */
public object PicassoCacheWarmer {
  private val picasso = PicassoHolder.picasso
  private val executer: Executor = ExecutorPool.cpuExecutor

  /**
   * fetch() downloads into the cache without a target; LOW priority keeps visible image loads
   * ahead.
   */
  private fun warmCache(urls: List<URL>) =
    picasso.success {
      for (url in urls) {
        it.load(url.toString()).priority(Picasso.Priority.LOW).fetch()
      }
    }

  public fun precacheImages(urls: List<URL>) {
    // Runs on the CPU pool so the caller never waits for the Picasso instance.
    executer.execute {
      warmCache(urls)
    }
  }
}

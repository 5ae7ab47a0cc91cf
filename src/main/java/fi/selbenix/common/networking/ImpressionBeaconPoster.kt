/*
 * Sends impression beacons by calling the supplied function once for each URL, in list order. The
 * makeURLDownloading factory supplies a function that queues one URLDownload per URL with a
 * listener that ignores the outcome, so failures are not reported.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (URL) -> Unit) {

  companion object {
    fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
      return ImpressionBeaconPoster { url ->
        val download = URLDownload(url, null)
        download.setListener(object : URLDownload.Listener() {
          override fun onCompletion(completedDownload: URLDownload, successful: Boolean, e: Exception?) {
            // The beacon response is not used.
          }
        })
        queue.queueDownload(download)
      }
    }
  }

  fun postToBeacons(urls: List<URL>) {
    for (url in urls) {
      callBeacon(url)
    }
  }
}

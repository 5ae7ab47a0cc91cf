/*
 * Maps display images to sized URLs through the URL maker, drops those that yield no URL, and
 * passes the remaining list to the injected precache function.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

class News3000ImageCacher(
    private val urlMaker: News3000ImageURLMaker,
    private val precacheImages: (List<URL>) -> Unit,
) {

    fun cacheImages(images: List<DisplayItem.Image>) {
        val urls = images.mapNotNull { image -> urlFor(image) }
        precacheImages(urls)
    }

    private fun urlFor(image: DisplayItem.Image): URL? {
        return urlMaker.urlForImage(image)
    }
}

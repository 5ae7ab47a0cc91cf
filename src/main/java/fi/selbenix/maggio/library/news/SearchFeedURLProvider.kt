/*
 * Turns search text into a feed URL by form-encoding it as UTF-8 and substituting it for each
 * {{query}} placeholder in the template.
 */
package fi.selbenix.maggio.library.news

import java.net.URLEncoder

class SearchFeedURLProvider(private val urlTemplate: String){
    fun getUrl(queryContent:String):String?{
        val encoded = URLEncoder.encode(queryContent, "utf-8")
        return urlTemplate.replace("{{query}}", encoded)
    }
}

/*
 * Strips the scheme prefix from article URLs, leaving a relative path.
 */
package fi.selbenix.maggio.library.news.asset

import java.util.regex.Pattern

internal const val RICHIE_NEWS_SCHEME = "richienews://"

internal fun relativePathFromArticleAppAssetFileUrl(url: String): String {
    val appAssetPath = Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "(.+)\\/app-assets\\/"
    return Pattern.compile(appAssetPath).matcher(url).replaceAll("")
}

internal fun relativePathFromArticleLocalFileUrl(url: String): String {
    val localPath = Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "[^\\/]+\\/"
    return Pattern.compile(localPath).matcher(url).replaceAll("")
}

/*
 * Holds the news pager's view tag, retry limit and local article URL builder.
 */
@file:JvmName("NewsPagerAdapterKt")

package fi.selbenix.maggio.library.news

const val WEB_VIEW_CONTAINER_TAG: Int = 1305937590

internal const val MAX_NUM_RETRIES_LOADING_HTML = 3

fun localhostUrl(port: Int, article: NewsArticle): String = "http://localhost:$port/${article.uuid()}/"

/*
 * A pair of row and item indices, compared by value as a data class.
 */
package fi.selbenix.maggio.library.news

data class NewsListIndex(val row: Int, val item: Int)

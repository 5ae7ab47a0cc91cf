/*
 * Column layout choices for the news list: single or multiple columns.
 */
package fi.selbenix.maggio.library.news.styles

enum class NewsListColumnsLayoutStyle {
	@Suppress("unused")
	SINGLE_COLUMN,

	@Suppress("unused")
	MULTI_COLUMN
}

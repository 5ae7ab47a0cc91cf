/*
 * Article close modes, each carrying its own string value.
 */
package fi.selbenix.maggio.library.model

enum class ArticleCloseMode(val value: String) {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name")
}

/*
 * Lists the layout kinds a title can take, one value each.
 */
package fi.selbenix.maggio.library.n3k

enum class TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP,
}

/*
 * Holds a titled list of editorial picks, the shape Gson parses the feed into.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
    val title: String,
    val items: List<EditorialPick>
)

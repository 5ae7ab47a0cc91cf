package fi.selbenix.maggio.reader.model

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel

/**
 * Data extracted from the text part of the issue.
 */
data class ContentData(
    /**
     * Links to be shown in the content area.
     */
    val links: ArrayList<ContentDataLink>?,

    /**
     * Parsed crosswords data for displaying on the crosswords page.
     */
    val crosswords: CrosswordsPageModel?,
)

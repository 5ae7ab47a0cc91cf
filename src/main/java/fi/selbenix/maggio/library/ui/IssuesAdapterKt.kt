package fi.selbenix.maggio.library.ui

/**
 * View type ids. FOOTER is public, while the header and issue types stay private to this file.
 */
const val FOOTER = 2
private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1

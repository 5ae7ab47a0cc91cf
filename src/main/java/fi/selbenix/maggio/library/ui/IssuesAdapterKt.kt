package fi.selbenix.maggio.library.ui

/**
 * View type id of the footer row; the header and issue types are private to IssuesAdapter.kt.
 */
const val FOOTER = 2

package fi.selbenix.maggio.library.ui

/**
 * Message codes for LibraryActivityHandler; value is matched against Message.what.
 */
internal enum class LibraryActivityMessages(val value: Int) {
    MSG_OPEN_ISSUE(1)
}

package fi.selbenix.editions

/**
 * Why an edition could not be opened.
 */
enum class OpenError {
    /**
     * The general failure, used when no more specific constant applies.
     */
    ERROR,
    EDITION_NOT_DOWNLOADED,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_USER_NO_ACCESS,
    EDITION_NOT_FOUND,
    EDITION_OPENING_ERROR,
}

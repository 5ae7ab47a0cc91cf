/*
 * Outcomes that UniversalLinkOpener returns for each link it handles or ignores.
 */
package fi.selbenix.maggio.library.util

enum class UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED
}

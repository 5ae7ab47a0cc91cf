package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.SelectionItemAction

/**
 * Implementations provide behaviour to open universal links.
 */
public interface IUniversalLinkOpener {

    /**
     * The returned action is given at once, while the callback reports later whether the link
     * opened.
     */
    public fun tryToOpenUniversalLink(link: String, callback: (Boolean) -> Unit): SelectionItemAction
}

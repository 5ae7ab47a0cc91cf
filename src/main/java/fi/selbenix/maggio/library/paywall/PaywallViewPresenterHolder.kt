package fi.selbenix.maggio.library.paywall

/**
 * This object provides [PaywallViewPresenter] used by the library.
 */
public object PaywallViewPresenterHolder {

    /**
     * Set this property to provide your own [PaywallViewPresenter] implementation.
     */
    public var paywallViewPresenter: PaywallViewPresenter? = null
}

package fi.selbenix.maggio.library.paywall

/**
 * Access outcome for one article as computed by NewsPaywall.accessStateForArticle.
 */
enum class NewsArticleAccessState {
    /**
     * Never returned by NewsPaywall itself; it is mapped to "unknown" for HTML context.
     */
    UNKNOWN,

    /**
     * The user is unauthorized and no access can be granted using metered paywall
     * */
    NO_ACCESS,
    /**
     * The user is unauthorized but the article can be accessed via metered paywall
     *
     * There are multiple requirements that needs to be met in order to grant access using
     * metered paywall:
     *   1. the article is metered
     *   2. user has entitlements on the client if the metered paywall is linked to a product
     *   3. there are free articles left to be consumed
     * */
    CAN_BE_ACCESSED_VIA_METERED_PAYWALL,
    /**
     * The user is unauthorized and metered article allowance has been consumed for the
     * time period.
     * */
    METERED_PAYWALL_FULL,
    /**
     * The user is unauthorized and metered article can't be accessed because user has not
     * been entitled to use the metered paywall.
     * */
    METERED_PAYWALL_NEEDS_ENTITLEMENTS,
    /**
     * User has access to the content.
     *
     * User is either entitled this through normal flow by having an active product
     * subscription, the article is free, its news feed access config has
     * `freeFullArticleAccess` set to `true`, or a free metered article has already
     * been used on it.
     * */
    HAS_ACCESS,

    /**
     * Article requires premium access to be accessed.
     * */
    NEEDS_PREMIUM_ACCESS,
}

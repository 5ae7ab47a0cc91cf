/*
 * Decides how a news article may be accessed by combining free flags, entitlement checks through
 * an IssueAccessInformationProvider, and a NewsPaywallMeter that counts free metered articles per
 * period. accessStateForArticle is the main query, and requestMeteredAccessToArticle uses up a
 * free article from the meter. Listeners for each article UUID and general state listeners are
 * held through weak references. They are notified when the meter period changes, a metered article
 * is used, the meter is reset, or the provider reports updated access. The constructor registers
 * this instance with the provider and sets the meter's period-change callback.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.news.NewsArticle
import java.lang.ref.WeakReference
import java.util.UUID

class NewsPaywall(
    val meter: NewsPaywallMeter,
    private val accessInformationProvider: IssueAccessInformationProvider,
    private val newsGlobalAccessEntitlements: List<String>?
) : IssueAccessInformationProvider.Listener {

    /**
     * Article listeners grouped by article UUID. Because of the weak references, a listener stays
     * active only while something else references it, and cleared references are skipped when
     * notifying.
     */
    private val articleListeners = mutableMapOf<UUID, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    private val stateListeners = mutableSetOf<WeakReference<NewsPaywallStateListener>>()

    init {
        accessInformationProvider.addAccessInformationUpdatesListener(this)

        // Assigning here replaces any earlier callback on the meter. A new period can change every
        // article's state, so all article and state listeners are told.
        this.meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        // Only UUIDs that have had a listener added are notified.
        for (uuid in articleListeners.keys) notifyDidChangeAccessState(uuid)
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach { it.get()?.newsPaywallDidChangeState(this) }
    }

    private fun notifyDidChangeAccessState(uuid: UUID) {
        articleListeners[uuid]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(this, uuid)
        }
    }

    /**
     * Maps the access state to a string for the article HTML context. All three metered states
     * become metered, NEEDS_PREMIUM_ACCESS shares no_access, and a null article gives unknown.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): String {
        if (article == null) return "unknown"
        return when (accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN -> "unknown"
            NewsArticleAccessState.NO_ACCESS -> "no_access"
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> "metered"
            NewsArticleAccessState.METERED_PAYWALL_FULL -> "metered"
            NewsArticleAccessState.METERED_PAYWALL_NEEDS_ENTITLEMENTS -> "metered"
            NewsArticleAccessState.HAS_ACCESS -> "access"
            NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> "no_access"
        }
    }

    fun hasAccessToEverything(): IssueAccess? = accessInformationProvider.accessToEverything()

    /**
     * Acts only when the article is currently CAN_BE_ACCESSED_VIA_METERED_PAYWALL. If using the
     * free article makes the meter full, every article listener is notified, because other metered
     * articles turn METERED_PAYWALL_FULL. Otherwise only this article's listeners are told.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle) {
        val accessState = accessStateForArticle(article)
        if (NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL == accessState) {
            if (meter.areAllFreeArticlesUsed) {
                Log.debug("Trying to get request access for article when metered paywall is full: $article")
                return
            }

            meter.useFreeArticle(article.uuid())
            if (meter.areAllFreeArticlesUsed) {
                notifyAllListenersOfChangedArticleStates()
            } else {
                notifyDidChangeAccessState(article.uuid())
            }
            notifyAllStateListenersDidChangeState()
        }
    }

    /**
     * Order matters. An article the meter already consumed keeps HAS_ACCESS after the allowance
     * runs out, and a full meter is reported before the article type is read. For METERED
     * articles, an empty requiredEntitlements list needs no product; otherwise access to any one
     * listed product is enough. Example: with requirements [a, b] and only b granted, the result
     * is CAN_BE_ACCESSED_VIA_METERED_PAYWALL.
     */
    private fun accessStateWithMeteredPaywall(article: NewsArticle): NewsArticleAccessState {
        if (meter.hasAccessTo(article.uuid())) return NewsArticleAccessState.HAS_ACCESS
        else if (meter.areAllFreeArticlesUsed) return NewsArticleAccessState.METERED_PAYWALL_FULL

        when (article.meteredPaywallAccessType) {
            NewsArticle.MeteredPaywallAccess.FREE -> return NewsArticleAccessState.HAS_ACCESS
            NewsArticle.MeteredPaywallAccess.METERED -> {
                if (meter.meterConfig.requiredEntitlements.isEmpty()) return NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
                meter.meterConfig.requiredEntitlements.firstOrNull { accessInformationProvider.accessToProduct(it) == IssueAccess.HAS_ACCESS }?.let {
                    return NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
                } ?: return NewsArticleAccessState.METERED_PAYWALL_NEEDS_ENTITLEMENTS
            }
            NewsArticle.MeteredPaywallAccess.NO_ACCESS -> return NewsArticleAccessState.NO_ACCESS
        }
    }

    /**
     * True when this article's UUID was already consumed from the meter.
     */
    fun paymeterConsumedByArticle(article: NewsArticle) = meter.hasAccessTo(article.uuid())

    val remainingFreeArticlesStateText: String
        get() = meter.getRemainingFreeArticlesStateText()

    val numberOfUsedFreeArticles: Int
        get() = meter.numberOfUsedFreeArticles()

    val numberOfFreeArticlesForPeriod: Int
        get() = meter.getFreeArticlesPerPeriod()

    val numberOfRemainingFreeArticles: Int
        get() = meter.numberOfRemainingFreeArticles()

    val getAccessText: String?
        get() = meter.getGetAccessText()

    /**
     * A reset may change every metered state, so all listeners are notified.
     */
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    /**
     * Checks run in this order: feed-level free access or a FREE article, then entitlement
     * products, then access to everything. Only after these does a NO_ACCESS article become
     * NEEDS_PREMIUM_ACCESS, and all other articles fall through to the meter. UNKNOWN is never
     * returned here.
     */
    fun accessStateForArticle(article: NewsArticle): NewsArticleAccessState {
        if (article.newsFeedAccessConfig?.freeFullArticleAccess == true ||
            article.meteredPaywallAccessType == NewsArticle.MeteredPaywallAccess.FREE) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        if (hasAccessThroughEntitlements(article) == NewsArticleAccessState.HAS_ACCESS) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        if (accessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        if (article.meteredPaywallAccessType == NewsArticle.MeteredPaywallAccess.NO_ACCESS) {
            return NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
        }

        return accessStateWithMeteredPaywall(article)
    }

    /**
     * Reuses the set for this UUID or starts an insertion-ordered one. WeakReference compares by
     * identity, so adding the same listener twice stores two entries and notifies it twice.
     */
    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: UUID) {
        var listenerSet = articleListeners.get(article) ?: LinkedHashSet<WeakReference<NewsPaywallArticleAccessStateListener>>()
        listenerSet.add(WeakReference(listener))
        articleListeners.put(article, listenerSet)
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        // Matches by referent, because each WeakReference object is distinct, so every entry for
        // this listener is removed.
        stateListeners.removeAll { it.get() == listener }
    }

    /**
     * Returns HAS_ACCESS when the provider grants any feed-level entitlement, or failing that any
     * global one. Null lists are skipped, and if nothing is granted the result is NO_ACCESS.
     */
    fun hasAccessThroughEntitlements(article: NewsArticle): NewsArticleAccessState {
        article.newsFeedAccessConfig?.accessEntitlements?.forEach {
            if (accessInformationProvider.accessToProduct(it) == IssueAccess.HAS_ACCESS) return NewsArticleAccessState.HAS_ACCESS
        }

        newsGlobalAccessEntitlements?.forEach {
            if (accessInformationProvider.accessToProduct(it) == IssueAccess.HAS_ACCESS) return NewsArticleAccessState.HAS_ACCESS
        }

        return NewsArticleAccessState.NO_ACCESS
    }

    /**
     * Any access update may change every article's state, so all listeners are notified.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }
    /**
     * A failed update notifies no listeners.
     */
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {}
}

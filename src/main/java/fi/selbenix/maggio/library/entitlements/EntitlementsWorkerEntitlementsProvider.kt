/*
 * Fetches entitlements from a network service using a bearer token, basic auth or both. It keeps
 * the latest result in memory and a masked copy on disk, and answers issue-access and JWT requests
 * from it. Each assignment of the entitlements property reaches analytics listeners, alerts
 * listeners and the JWT subject. A finished fetch then notifies access listeners and drains queued
 * JWT callbacks. A counter discards results from any fetch that a newer one has superseded, and
 * access queries start a refresh when the stored entitlements have expired.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.properties.Delegates
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * this issue access information provider talks to an entitlements service
 */
class EntitlementsWorkerEntitlementsProvider(
    entitlementsWorkerUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val bearerTokenGateway: TokenGateway,
    private val basicAuthGateway: BasicAuthGateway,
    private val cacheFile: File
) : IssueAccessInformationProvider, JwtProvider {

    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    internal val analyticsListeners = mutableListOf<EntitlementsAnalyticsDataListener>()
    internal val alertsListeners = mutableListOf<EntitlementsAlertsListener>()
    private val entitlementsGateway: EntitlementsWorkerNetworkGateway =
        EntitlementsWorkerNetworkGateway(entitlementsWorkerUrl, appdataNetworking)
    /**
     * Completions queued by provideValidJwt; each is called once, at the next success, failure or
     * immediate valid JWT, and then dropped.
     */
    private val waitingJwtRequestCallbacks: MutableList<(String?, JwtProvider.Exception?) -> Unit> =
        mutableListOf()

    /**
     * Every assignment, including null, tells all analytics listeners and pushes the JWT wrapped
     * in Optional to jwtPublisher; alerts listeners are told only when the new value carries
     * non-null alerts.
     */
    private var entitlements: ExpiringEntitlements? by Delegates.observable(null) {
        _, _, newEntitlements ->
        analyticsListeners.forEach {
            it.analyticsDataUpdated(newEntitlements?.analytics)
        }
        newEntitlements?.alerts?.let {
            alertsListeners.forEach { eachListener ->
                eachListener.alertsUpdated(it)
            }
        }

        jwtPublisher.onNext(Optional(newEntitlements?.jwt))
    }

    /**
     * promiseCounter is a counter that is used to achieve
     * some measure of call cancellation. Upon calling
     * fetchEntitlements, the promiseCounter is incremented.
     * This means that any outstanding calls to the backing
     * service who were created using the old value of the
     * promiseCounter are no longer allowed to create any
     * entitlements changes.
     */
    private var promiseCounter: Int = 0
    /**
     * Reset when a fetch starts and set only when that fetch succeeds; while true,
     * jwtHasExpiredOrIsInvalid starts no new fetch.
     */
    private var refreshedJwt = false

    internal val jwtPublisher = PublishSubject.create<Optional<String>>()

    override val jwt: String?
        get() {
            return entitlements?.jwt
        }

    /**
     * The completion is queued first, so an unexpired JWT answers it and all other waiting
     * callbacks at once; otherwise it waits for the fetch result, or fails immediately when no
     * credential exists to start one.
     */
    override fun provideValidJwt(
        ofPurpose: UUID?,
        completion: (String?, JwtProvider.Exception?) -> Unit
    ) {
        waitingJwtRequestCallbacks.add(completion)

        val validJwt = getUnexpiredJwt()

        if (validJwt != null) {
            notifyWaitingJwtRequestingCallbacks(validJwt, null)
        }

        // With no credentials and expired entitlements held, forgetting them already drains the
        // queue with a null JWT and no error, so the error call below then reaches no one.
        if (validJwt == null && !startNetworkUpdate()) {
            notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not start update"))
        }
    }

    override fun jwtDoesNotProvideEntitlements(jwtPurpose: UUID?) = Unit

    /**
     * Only starts a fetch if the latest fetch has not yet succeeded; whether one started is
     * ignored.
     */
    override fun jwtHasExpiredOrIsInvalid() {
        if (!refreshedJwt) {
            startNetworkUpdate()
        }
    }

    override val jwtObservable: Observable<Optional<String>>
        get() = jwtPublisher

    val legacyAnalyticsData: AnalyticsEntitlements?
        get() = entitlements?.analytics

    val analyticsData: Map<*, *>?
        get() = entitlements?.analyticsData

    /**
     * Runs after entitlements and jwtPublisher are initialised, since they are declared above; no
     * listener can be registered yet, so cached data reaches only the subject.
     */
    init {
        loadCachedEntitlements()
    }

    /**
     * Adding a listener twice has no effect, so each is notified once per event; the analytics and
     * alerts adders below follow the same rule.
     */
    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun addAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        if (!analyticsListeners.contains(listener)) {
            analyticsListeners.add(listener)
        }
    }

    fun addAlertsListener(listener: EntitlementsAlertsListener) {
        if (!alertsListeners.contains(listener)) {
            alertsListeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(
        listener: IssueAccessInformationProvider.Listener
    ) {
        listeners.remove(listener)
    }

    fun removeAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        analyticsListeners.remove(listener)
    }

    fun removeAlertsListener(listener: EntitlementsAlertsListener) {
        alertsListeners.remove(listener)
    }

    /**
     * Fetches whenever a credential exists, whatever the expiry; the callback receives whether a
     * fetch started.
     */
    fun forceRefreshOfEntitlements(onCompletion: ((Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(force = true, ignoreExpiry = true, onCompletion)
    }

    /**
     * Fetches only when entitlements are expired or absent; fresh ones are kept and the callback
     * receives false.
     */
    fun refreshEntitlements(onCompletion: ((Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(force = true, onCompletion = onCompletion)
    }

    fun userSignIn() {
        refreshEntitlementsIgnoringExpiry()
    }

    /**
     * The gateway token is set to null before the refetch, so that fetch runs without the old
     * bearer token.
     */
    fun userSignOut() {
        clear()
        forgetOldEntitlements()
        refreshEntitlementsIgnoringExpiry()
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /**
     * Refreshes when the held entitlements have expired, when none are held and force is set, or
     * always with ignoreExpiry. For example, with nothing held, accessToEverything (force false)
     * starts no fetch, while refreshEntitlements does.
     */
    private fun refreshEntitlementsIfExpired(force: Boolean = false,
                                             ignoreExpiry: Boolean = false,
                                             onCompletion: ((Boolean) -> Unit)? = null) {
        val shouldRefresh =
            entitlements?.hasExpired == true || (entitlements == null && force) || ignoreExpiry

        if (shouldRefresh) {
            val didStartNetworkUpdate = startNetworkUpdate()
            onCompletion?.invoke(didStartNetworkUpdate)
        } else {
            onCompletion?.invoke(false)
        }
    }

    /**
     * Needs at least one credential; with neither, held entitlements are dropped and listeners
     * told, and false tells callers that no fetch began.
     */
    private fun startNetworkUpdate(): Boolean {
        val bearerToken = bearerTokenGateway.token
        val basicAuth = basicAuthGateway.basicAuth

        if (bearerToken == null && basicAuth == null) {
            forgetOldEntitlements()

            return false
        }

        fetchEntitlements(bearerToken, basicAuth)

        return true
    }

    private fun fetchEntitlements(token: String?, basicAuth: String?) {
        // this is used so that promise results can't override entitlements
        // set by a promise that was created before them
        val callPromiseCounterValue = ++promiseCounter
        refreshedJwt = false

        // The held JWT, possibly null, is sent along with both credentials.
        entitlementsGateway
            .entitlements(token, this.entitlements?.jwt, basicAuth)
            .successUi {
                if (callPromiseCounterValue == promiseCounter) {
                    refreshedJwt = true

                    // The pair holds the parsed response and a masked JSON string; only the masked
                    // string is written to disk, and loadCachedEntitlements later parses it.
                    val (response, maskedResponse) = it

                    // Assigning here fires the property observer before the cache is written and
                    // before access listeners are notified.
                    this.entitlements = ExpiringEntitlements.fromResponse(response)

                    cacheEntitlementsData(maskedResponse)

                    // A token returned by the service replaces the stored bearer token for later
                    // fetches.
                    response.refreshedToken?.let { refreshedToken ->
                        bearerTokenGateway.token = refreshedToken
                    }

                    notifyListenersOfSuccess()
                }
            }
            .failUi {
                // A current failure leaves held entitlements and the cache as they were, and fails
                // every queued JWT callback.
                if (callPromiseCounterValue == promiseCounter) {
                    notifyListenersOfError(it)
                }
            }
    }

    internal fun cacheEntitlementsData(jsonData: String?) {
        Helpers.saveStringToDisk(cacheFile, jsonData)
    }

    /**
     * Does nothing when nothing is held, so repeated calls, as during sign-out, notify listeners
     * at most once.
     */
    fun forgetOldEntitlements() {
        if (this.entitlements != null) {
            deleteCachedEntitlements()
            notifyListenersOfSuccess()
        }
    }

    /**
     * Setting null fires the observer, so analytics listeners get null and the JWT subject gets an
     * Optional holding null.
     */
    private fun deleteCachedEntitlements() {
        this.entitlements = null
        cacheEntitlementsData("")
    }

    private fun clear() {
        bearerTokenGateway.token = null
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.LOGIN

    // IssueAccessInformationProvider

    override fun accessToEverything(): IssueAccess {
        // starts a request for entitlements if the current ones have expired
        refreshEntitlementsIfExpired()

        // The answer uses the entitlements held now, not the result of any refresh just started;
        // only an explicit true grants access.
        return if (entitlements?.entitlements?.accessToEverything == true) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        // starts a request for entitlements if the current ones have expired
        refreshEntitlementsIfExpired()

        // A tag outside the list falls back to full access; for example, with products [a], tag a
        // gives HAS_ACCESS, while tag b needs accessToEverything.
        return if (entitlements?.entitlements?.accessToProducts?.contains(productTag) == true) {
            IssueAccess.HAS_ACCESS
        } else {
            accessToEverything()
        }
    }

    /**
     * Issues are judged by full access alone; catalog data, including free availability, is not
     * consulted.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return accessToEverything()
    }

    /**
     * Gives a JWT only for held, unexpired entitlements, and that JWT may still be null.
     */
    private fun getUnexpiredJwt(): String? {
        return if (entitlements == null || entitlements?.hasExpired == true) {
            null
        } else {
            entitlements?.jwt
        }
    }

    /**
     * A missing file or unparsable text leaves entitlements null; expiry is not checked here, so
     * expired cached data stays until a later refresh.
     */
    private fun loadCachedEntitlements() {
        Helpers.loadStringFromDisk(cacheFile)?.let { entitlementsData ->
            EntitlementsWorkerResponse.response(entitlementsData)?.let { response ->
                entitlements = ExpiringEntitlements.fromResponse(response)
            }
        }
    }

    private fun notifyListenersOfError(error: Exception) {
        // Iterating a copy lets a listener add or remove listeners while being notified; the
        // success path does the same.
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationUpdateDidFailWithError(this, error)
        }

        notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not get token"))
    }

    private fun notifyListenersOfSuccess() {
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        // Queued JWT requests receive the current JWT with no error, which is null after
        // entitlements were forgotten.
        notifyWaitingJwtRequestingCallbacks(entitlements?.jwt, null)
    }

    private fun notifyWaitingJwtRequestingCallbacks(jwt: String?, error: JwtProvider.Exception?) {
        // A copy is used because a callback may queue a new request; the list is cleared before
        // the queued callbacks run, so a newly queued request stays for a later notification.
        val callbacks = waitingJwtRequestCallbacks.toList()
        waitingJwtRequestCallbacks.clear()

        callbacks.forEach { callback ->
            callback(jwt, error)
        }
    }

    interface EntitlementsAnalyticsDataListener {
        fun analyticsDataUpdated(analyticsData: AnalyticsEntitlements?)
    }

    /**
     * Called only when newly assigned entitlements carry an alerts list.
     */
    interface EntitlementsAlertsListener {
        fun alertsUpdated(alerts: List<AlertDescription>)
    }
}

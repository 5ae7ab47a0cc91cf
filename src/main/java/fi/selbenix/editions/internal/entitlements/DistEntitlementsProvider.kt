/*
 * Holds the current DistAuthorization and answers issue, product and everything access queries
 * from its entitlements, returning UNKNOWN while none is loaded. On construction it reads a cached
 * response from cacheFile on the background executor and applies it on the main thread only if no
 * authorization has arrived meanwhile. Network updates go through DistNetworkGateway, and their
 * results are handled on the UI thread, written back to the cache, then broadcast to listeners and
 * to callbacks waiting for the authorization blob. Depending on the gateway error, a failure may
 * sign out, clearing authorization, product access and the cache, or only reset product access.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class DistEntitlementsProvider(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String) -> Unit)?,

    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    internal val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,

    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : IssueAccessInformationProvider, AuthorizationBlobProvider, IssueAccessInformationProvider.Listener {

    private val entitlementsGateway: DistNetworkGateway = DistNetworkGateway(
        httpAuthorizationProvider,
        maggioTokenProvider,
        issuesAuthorizationUrl,
        appdataNetworking,
        jwtProvider,
        mainThreadExecutor,
        backgroundExecutor
    )
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private var authorization: DistAuthorization? = null
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(String?, Exception?) -> Unit>()
    private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE
    /**
     * Bumped for every request; only the completion whose captured count still equals this value
     * is applied. For example, if requests 1 and 2 are in flight and 1 finishes last, 1 != 2 and
     * its result is ignored.
     */
    internal var promiseCounter = 0

    init {
        loadCachedAuthorization()
    }

    /**
     * Clears the in-memory authorization at once, while the cache file is overwritten later on the
     * background executor.
     */
    private fun deleteCachedEntitlements() {
        authorization = null
        cacheEntitlementsData("")
    }

    /**
     * The authorization is replaced before processing, so a BAD_CREDENTIALS response is stored
     * only until signOut clears it. didTryAuthentication is null when the response comes from the
     * cache.
     */
    internal fun handleResponse(
        response: DistAuthorizationResponse,
        didTryAuthentication: Boolean?
    ) {
        authorization = response.authorization
        val result = responseProcessor.processResponse(response, didTryAuthentication)
        when (result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                val maggioBearerToken = response.maggioBearerToken
                if (!maggioBearerToken.isNullOrBlank()) {
                    onTokenAuthorizationReceived?.invoke(maggioBearerToken)
                }
            }

            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> {
                signOut()
            }

            else -> {
                Log.warn { "Could not handle result: $result" }
            }
        }
    }

    internal fun notifyListenersOfError(e: Exception) {
        // Iterates a snapshot so a listener can add or remove listeners from inside its callback.
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, e) }
        notifyWaitingAuthorizationBlobCallbacks(null, e)
    }

    internal fun notifyListenersOfSuccess() {
        listeners.toList()
            .forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
        // Waiting callbacks get null as the blob if handling the response signed out.
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(s: String?, e: Exception?) {
        // Copied and cleared before invoking, so each waiting callback runs once per update and a
        // callback queued while they run waits for the next update.
        val callbacks = waitingAuthorizationBlobCallbacks.toList()
        waitingAuthorizationBlobCallbacks.clear()
        callbacks.forEach { it.invoke(s, e) }
    }

    internal fun signOut() {
        onClearAuthorization?.invoke()
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        val entryCount = ++promiseCounter
        entitlementsGateway.entitlements(purchaseDetails).successUi { result ->
            if (entryCount == this.promiseCounter) {
                val responseString = result.responseString
                val response = result.response
                val didTryAuthentication = result.didTryAuthentication
                // The response is applied before the cache write and the notifications, so
                // listeners read the new authorization.
                handleResponse(response, didTryAuthentication)
                cacheEntitlementsData(responseString)
                notifyListenersOfSuccess()
            }
        }.failUi { error ->
            if (entryCount == this.promiseCounter) {
                // After an authentication attempt, INVALID signs out, EXPIRED resets product
                // access but keeps the authorization, and NO_ENTITLEMENTS only informs
                // jwtProvider. Without an attempt, only INVALID signs out.
                if (error.didTryAuthentication) {
                    when (error.error) {
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            signOut()
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.NO_ENTITLEMENTS -> {
                            jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        }
                        else -> {
                            Log.warn { error.toString() }
                        }
                    }
                } else {
                    if (error.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                        signOut()
                    } else {
                        Log.warn { error.error.toString() }
                    }
                }
                // Reached for every error that is not superseded, including after signOut, so
                // waiting blob callbacks receive this exception.
                notifyListenersOfError(error.error.exception)
            }
        }
    }

    override fun accessToEverything(): IssueAccess {
        // Tri-state: UNKNOWN when no authorization is loaded, otherwise taken from the
        // entitlements flag.
        return authorization?.entitlements?.accessToEverything?.let { accessToEverything ->
            if (accessToEverything) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
        } ?: run {
            IssueAccess.UNKNOWN
        }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        val access = authorization ?: return IssueAccess.UNKNOWN
        return when {
            // Free entries are checked before entitlements, but only once an authorization exists;
            // with none loaded, even free entries report UNKNOWN.
            catalogEntry.isAvailableFree -> IssueAccess.HAS_ACCESS
            access.entitlements.accessToEverything -> IssueAccess.HAS_ACCESS
            access.entitlements.hasAccessToCatalogEntry(catalogEntry) -> IssueAccess.HAS_ACCESS
            else -> IssueAccess.NO_ACCESS
        }
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        val access = authorization ?: return IssueAccess.UNKNOWN
        return if (access.entitlements.hasAccessToAllOfProduct(productTag)) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are ignored so each listener is notified once per update.
        if (!listeners.contains(listener)) {
            listeners += listener
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override val identifier: EntitlementsSource = EntitlementsSource.LOGIN

    /**
     * Acts as a listener of other access providers: any update there forces a refresh here that
     * ignores expiry, while their failures are ignored.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider
    ) {
        forceRefreshOfEntitlements()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Exception
    ) {
        // Nothing to do here
    }

    override fun authorizationBlob(completion: (String?, Exception?) -> Unit) {
        // Refreshes when the authorization is missing or expired. The completion stays queued
        // until the next success, error or cache load. Each call starts a new request that
        // supersedes earlier ones through promiseCounter, so all queued callbacks fire on the
        // latest result.
        if (authorization == null || authorization?.hasExpired != false) {
            waitingAuthorizationBlobCallbacks.add(completion)
            startNetworkUpdate()
        } else {
            completion.invoke(authorization?.blob, null)
        }
    }

    /**
     * Clears local state first, then fetches new entitlements.
     */
    fun onSignOut() {
        signOut()
        startNetworkUpdate()
    }

    // Only checks if blob is outdated, does not care if entitlement access is granted or not
    fun refreshEntitlements() {
        // Same condition as authorizationBlob, but queues no callback.
        if (authorization == null || authorization?.hasExpired == true) {
            startNetworkUpdate()
        }
    }

    fun forceRefreshOfEntitlements() {
        refreshEntitlementsIgnoringExpiry()
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /**
     * purchaseDetails is passed to the gateway with the entitlements request.
     */
    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    internal fun cacheEntitlementsData(s: String) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, s)
        }
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            val file = cacheFile
            val str = Helpers.loadStringFromDisk(file)
            val parsedResponse = str?.let { DistAuthorizationResponseParser.parseResponse(it) }
            mainThreadExecutor.execute {
                parsedResponse?.let { response ->
                    if (authorization == null) {
                        handleResponse(response, null)
                        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                    }
                }
            }
        }
    }

    internal fun resetProductAccessInformation() {
        // Passing null clears product access on the shared ProductAccessInformationProvider
        // instance, and the cast picks the String overload.
        productAccessInformationProvider.setProductAccessInformation(null as String?)
    }
}

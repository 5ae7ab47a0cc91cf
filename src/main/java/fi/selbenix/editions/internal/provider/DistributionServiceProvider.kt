/*
 * Holds one set of settings, given through configure, and builds DistributionServiceHelper
 * instances from it. Every field is lateinit, so configure must run before either factory method,
 * or reading a field throws UninitializedPropertyAccessException. newContentService reads the
 * stored etag and the two provider lambdas at each call, so later changes to what they return are
 * picked up. newPublicService instead uses the fixed service endpoint, an optional auth token and
 * the caller's etag. Both helpers share the same download queue, content endpoint template and
 * version prefix.
 */
package fi.selbenix.editions.internal.provider

import android.text.TextUtils
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {

    private lateinit var issuesEtagStore: IssuesEtagStore
    /**
     * Called on each newPublicService call; an empty string means no token is sent.
     */
    private lateinit var authProvider: () -> String
    private lateinit var serverNameProvider: () -> String?
    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var serviceEndpoint: String
    private lateinit var contentEndpointTemplate: String
    private lateinit var versionPrefix: String
    /**
     * Invoked twice per newContentService call: once for the null check and again for the value
     * handed to the helper.
     */
    private lateinit var editionsIssueListUrlProvider: () -> String?

    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authProvider: () -> String,
        serverNameProvider: () -> String?,
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        contentEndpointTemplate: String = DEFAULT_CONTENT_ENDPOINT_TEMPLATE,
        versionPrefix: String = DEFAULT_VERSION_PREFIX,
        editionsIssueListUrlProvider: () -> String?
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    /**
     * Content service configured with the server name or the editions issue list url.
     */
    override fun newContentService(): DistributionServiceHelper {
        val storedEtag: String? = issuesEtagStore.etag
        val serverName: String? = serverNameProvider()
        val editionsIssueListUrl: String? = editionsIssueListUrlProvider()
        // Either value alone is enough; the missing one goes to the helper as null.
        if (serverName == null && editionsIssueListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or a editions issue list url")
        }
        // The auth token slot is null, and the etag comes from the store rather than from a
        // caller.
        return DistributionServiceHelper(
            serverName,
            this.downloadQueue,
            this.contentEndpointTemplate,
            this.versionPrefix,
            null,
            storedEtag,
            editionsIssueListUrlProvider()
        )
    }

    /**
     * Public service configured with the service endpoint and an optional auth token.
     */
    override fun newPublicService(etag: String?): DistributionServiceHelper {
        // TextUtils.isEmpty turns "" into null, so an unauthenticated caller gets a helper with no
        // token.
        val authToken = authProvider().let { if (TextUtils.isEmpty(it)) null else it }
        // The caller's etag is used, not the stored one, and no issue list url is passed.
        return DistributionServiceHelper(
            this.serviceEndpoint,
            this.downloadQueue,
            this.contentEndpointTemplate,
            this.versionPrefix,
            authToken,
            etag
        )
    }
}

/*
 * Builds the message and button model for the latest-issue view from several inputs: the current
 * catalog entry, its entitlement state, the user's sign-in state, app config and product access
 * info. Assigning issue, an app config update, a product-access or entitlement update, or a
 * download event for the current issue's UUID each rebuilds the model and pushes it to
 * viewModelListener. Taps on the built buttons go to interactionListener with the entry captured
 * when the model was built. onDestroy removes the entitlements registration made at construction.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.text.TextUtils
import android.view.View

import androidx.annotation.VisibleForTesting

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.ProductAccessInformation
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.UUID

class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener,
    ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener, IssueAccessInformationProvider.Listener {
    /**
     * Construction fails with IllegalStateException when no profile can be created for the given
     * context.
     */
    private val userProfile: UserProfile = UserProfile.newInstance(context)
        ?: throw IllegalStateException("could not get userprofile")

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val productAccessInformationProvider: ProductAccessInformationProvider = ProductAccessInformationProvider.INSTANCE
    private val entitlementsProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()

    /**
     * Each assignment, including null, pushes a rebuilt model at once; a null issue yields no text
     * and an empty button list.
     */
    var issue: CatalogEntry? = null
        set(value) {
            field = value
            viewModelListener?.onViewModelUpdate(viewModel())
        }

    /**
     * Set by download start or the first progress event, and cleared only by onDownloadDone for
     * the current issue's UUID; while true the access button shows the cancel title.
     */
    private var isDownloading = false

    var interactionListener: LatestIssueViewInteractionListener? = null
    var viewModelListener: LatestIssueViewInteractorViewModelListener? = null

    /**
     * Registers with all three sources at construction so any of their updates rebuilds the view
     * model; onDestroy unregisters from the entitlements provider.
     */
    init {
        userProfile.addAppConfigListener(this)
        productAccessInformationProvider.setUpdateListener(this)
        entitlementsProvider.addAccessInformationUpdatesListener(this)
    }

    fun onDestroy() {
        entitlementsProvider.removeAccessInformationUpdatesListener(this)
    }

    fun defaultActionClick() {
        interactionListener?.let {listener ->
            listener.onCoverClick(issue)
        }
    }

    /**
     * Returns a button only when the description has both an action title and an action URL; its
     * tap asks the interaction listener to open that URL.
     */
    private fun getNoAccessActionButton(description: ProductAccessInformation.Description?) : LatestIssueButtonViewModel? {
        description?.let {
            val title = it.actionTitle ?: return null
            val url = it.actionUrl ?: return null
            return LatestIssueButtonViewModel(title, View.OnClickListener { interactionListener?.onOpenUrl(url) }, 0)
        }
        return null
    }

    /**
     * Counts products for the current issue: one each for a non-empty single and bundle
     * identifier, plus every subscription identifier. For example, a single identifier set, an
     * empty bundle and two subscriptions give 3; no issue gives 0.
     */
    private fun getNumProducts(): Int{
        val entry = issue ?: return 0
        var numProducts = 0
        if (!TextUtils.isEmpty(entry.singleProductIdentifier)) numProducts++
        if (!TextUtils.isEmpty(entry.bundleProductIdentifier)) numProducts++
        numProducts += entry.subscriptionProductIdentifiers?.size ?: 0
        return numProducts
    }

    private fun viewModel(): LatestIssueButtonsViewModel {
        val buttons = mutableListOf<LatestIssueButtonViewModel>()
        val entry = issue ?: return LatestIssueButtonsViewModel(null, buttons)
        val issueAccess = entitlementsProvider.accessToIssue(entry)

        val userIsAnon: Boolean = !userProfile.isAuthenticated
        // Access is granted on HAS_ACCESS, or on UNKNOWN while signed in, so an anonymous user
        // whose access is unknown is treated as having no access.
        val hasAccess = issueAccess == IssueAccess.HAS_ACCESS || (issueAccess == IssueAccess.UNKNOWN && userProfile.isAuthenticated)

        var noAccessStr: String? = null

        // Add Access info text for No Access
        if (!hasAccess && !userIsAnon) {
            // A signed-in user without access gets the product tag's description message, falling
            // back to the template text, plus an action button when the description supplies one.
            val description = getProductAccessDescription(entry.productTag, productAccessInformationProvider)
            noAccessStr = getNoAccessToIssueString(description, entry, userProfile, localeContext)
            val noAccessActionUrl = getNoAccessActionButton(description)
            if (noAccessActionUrl != null) {
                buttons.add(noAccessActionUrl)
            }
        }

        // Add a button based on access information and auth state
        if (hasAccess) {
            // The title is cancel while downloading, otherwise read or download depending on
            // whether the issue is on disk; all three route the tap to onReadOrDownloadIssue.
            val buttonTitle =
                if (isDownloading) {
                    localeContext.getString(R.string.ui_notif_download_action_cancel)
                } else {
                    if (issue?.isOnDisk == true) {
                        localeContext.getString(R.string.ui_read_issue_button_title)
                    } else {
                        localeContext.getString(R.string.ui_download_issue_button_title)
                    }
                }
            buttons.add(LatestIssueButtonViewModel(buttonTitle, View.OnClickListener {
                interactionListener?.onReadOrDownloadIssue(entry)
            }, 0))
        } else {
            // The sign-in button appears only for anonymous users, and only when login is enabled
            // and a login view is configured.
            if (userProfile.isUserLoginEnabled && userProfile.hasLoginViewConfiguration()) {
                if (userIsAnon) {
                    buttons.add(LatestIssueButtonViewModel(localeContext.getString(R.string.ui_library_menu_sign_in), View.OnClickListener {
                        interactionListener?.onSignIn(entry)
                    }, 0))
                }
            }
            if (userProfile.isIapEnabled) {
                // The purchase button appears when at least one product identifier exists; its
                // title prefers the app config's options title over the localized default.
                val numProducts = getNumProducts()
                val hassProducts = numProducts > 0;
                val surelyHasProducts = numProducts >= 1 && TextUtils.isEmpty(entry.singleProductIdentifier) && TextUtils.isEmpty(entry.bundleProductIdentifier);
                if (hassProducts || surelyHasProducts) {
                    buttons.add(LatestIssueButtonViewModel(
                        userProfile.appConfig?.purchaseButtonHasOptionsTitle ?: localeContext.getString(R.string.ui_purchase_option_button_title),
                        View.OnClickListener{
                            interactionListener?.onShowDetail(entry)
                        },
                        1
                    ))
                }
            }
        }
        return LatestIssueButtonsViewModel(noAccessStr, buttons)
    }

    //Handle UI updates
    override fun onDownloadDone(issueId: UUID) {
        // Events for other issues are ignored.
        if (issueId == issue?.uuid) {
            isDownloading = false
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadProgress(issueId: UUID) {
        if (issueId == issue?.uuid) {
            // Only the switch into downloading rebuilds the model, so repeated progress ticks do
            // not trigger a rebuild each time.
            if (!isDownloading) {
                isDownloading = true
                viewModelListener?.onViewModelUpdate(viewModel())
            }
        }
    }

    override fun onDownloadStart(issueId: UUID) {
        if (issueId == issue?.uuid) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    //Update UI when we get updated AppConfig or ProductInfos
    override fun onAppConfigUpdated() {
        viewModelListener?.onViewModelUpdate(viewModel())
    }

    /**
     * Entitlement and product-access updates take the same rebuild path as an app config change.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider) = onAppConfigUpdated()
    override fun onProductAccessUpdated() = onAppConfigUpdated()
    override fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, error: Exception) {
        // Update failures are ignored
    }

    interface LatestIssueViewInteractorViewModelListener {
        fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel)
    }

    interface LatestIssueViewInteractionListener {
        fun onCoverClick(issue: CatalogEntry?)
        fun onReadOrDownloadIssue(issue: CatalogEntry?)
        fun onShowDetail(issue: CatalogEntry?)
        fun onOpenUrl(url: String)
        fun onSignIn(issue: CatalogEntry?)
    }

    companion object {


        /**
         * Returns null until product access information is available; otherwise looks up the
         * description for the given tag.
         */
        private fun getProductAccessDescription(productTag: String?, productAccessInformationProvider: ProductAccessInformationProvider): ProductAccessInformation.Description? {
            val accessInfo = productAccessInformationProvider.productAccessInformation ?: return null
            return accessInfo.getDescription(productTag)
        }


        private fun getNoAccessToIssueString(description: ProductAccessInformation.Description?, entry: CatalogEntry, profile: UserProfile, context: LocaleContext): String {
                // A description message takes precedence over the generated template text.
                return description?.message ?: getNoAccessToIssueString(profile.userName, entry.productName, profile.appConfig, context)
        }

        @VisibleForTesting
        @JvmStatic
        fun getNoAccessToIssueString(userName: String?, productName: String?, config: AppConfig?, localeContext: LocaleContext): String {
            // Null and empty inputs both become empty strings before substitution.
            var username = if (userName != null && userName.isNotEmpty()) userName else ""
            val prodName = if (productName != null && productName.isNotEmpty()) productName else ""
            val template: String
            // Without a configured template, the localized default is used and a non-empty name
            // gets a trailing space, so "reader" becomes "reader "; a configured template gets the
            // bare name.
            if (config == null || TextUtils.isEmpty(config.userIsSignedInNoAccessTemplate)) {
                template = localeContext.getString(R.string.ui_no_access_to_issue)
                username = if (username.length > 0) "$username " else ""
            } else {
                template = config.userIsSignedInNoAccessTemplate
            }
            // Placeholders {{account}} and {{productname}} are replaced case-insensitively, so
            // {{ProductName}} also matches; an empty value simply removes the placeholder.
            return template
                .replace("{{account}}", username, ignoreCase = true)
                .replace("{{productname}}", prodName, ignoreCase = true)
        }
    }
}

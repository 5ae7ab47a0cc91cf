/*
 * Builds the settings page from its view binding, hands every user action to a
 * SettingsPageInteractor and reads and writes choices through UserProfile. The account section is
 * set up again on resume, on each entitlements update or failure and after sign-out, so it follows
 * the current sign-in state. The fragment registers itself as an access information listener when
 * the view is made and removes itself when the view is destroyed. The binding lives only as long
 * as the view, while the interactor lives until the fragment itself is destroyed. Arguments set by
 * the three-argument newInstance switch the page to its presented form, with its own colours,
 * toolbar and status bar padding.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.standalone.BuildConfig
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding

/**
 * The settings page: sign in and out, purchases, privacy policy consent, push notification
 * settings, data storage and offline download choices, the app config's extra groups and, in alpha
 * builds, sending debug info. It is shown as a library tab or presented from the top bar.
 */
class SettingsPageFragment : Fragment(), IssueAccessInformationProvider.Listener {

    /**
     * Told when the user backs out of a choice that needed confirming, so the page shows the
     * stored value again.
     */
    fun interface CancelCallback {
        fun onCancel()
    }

    /**
     * Every text on the page comes from this locale context, not from the fragment's own
     * resources.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that arrive outside that
     * span return early.
     */
    private var binding: MFragmentSettingsPageBinding? = null
    /**
     * Created with the view but kept past onDestroyView, until onDestroy passes the fragment's end
     * on to it.
     */
    private var interactor: SettingsPageInteractor? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        this.binding = binding
        val activity = requireActivity()
        val interactor = SettingsPageInteractor(activity)
        this.interactor = interactor
        // One profile instance serves the whole first setup; later account refreshes each make a
        // new one.
        val userProfile = UserProfile.newInstance(activity)

        configureTexts(binding)
        configureColorsAndToolbar(binding)
        configureAccount(binding, interactor, userProfile)
        configureDataStorage(binding, interactor, userProfile)
        configureOfflineDownloadMode(binding, userProfile)
        // The zoom factor stored by UserProfile is read by nothing, so the page offers no choice
        // for it.
        binding.zoomLevelSelection.visibility = View.GONE

        val appConfig = userProfile.appConfig
        // Cards whose feature is not configured are hidden, and their click listeners are set
        // anyway.
        binding.purchasesCardView.visibility = visibleIf(userProfile.isIapEnabled)
        binding.restoreButton.setOnClickListener { interactor.doRestorePurchases() }
        binding.settingsPrivacyPolicyConsentContainer.visibility = visibleIf(appConfig?.privacyPolicyConfiguration != null)
        binding.changePrivacyPolicyConsentButton.setOnClickListener { interactor.doShowPrivacyPolicy() }
        binding.pushNotificationSettingsButtonCard.visibility = visibleIf(appConfig?.pushNotificationsConfiguration != null)
        binding.pushNotificationSettingsButton.setOnClickListener { interactor.doShowPushNotificationSettings() }
        binding.settingsAlphaBuildUtilsContainer.visibility = visibleIf(AlphaBuildSettings.INSTANCE.isAlphaBuild)
        binding.sendDebugInfoButton.setOnClickListener { interactor.doSendDebugInfo() }
        // Shows the version name followed by the version code in brackets, for example "1.4.0
        // (52)".
        binding.appVersionTextView.text = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        binding.appVersionTextView.setOnClickListener { interactor.openLegalInformationActivity() }

        // The extra groups go after the built-in cards.
        val settingsViewConfiguration = userProfile.settingsViewConfiguration
        settingsViewConfiguration?.extraGroups?.let { extraGroups ->
            val container = binding.settingsCardContainer
            // The child count at this point is the index just past the last built-in card.
            configureExtraGroups(extraGroups, settingsViewConfiguration.displayConfig, container, container.childCount, inflater)
        }

        // Every sign-in and sign-out ends in an entitlements update, also one made over this page.
        if (MultiEntitlementsProviderHolder.isConfigured()) {
            // Guarded by the same isConfigured check as the removal in onDestroyView, so
            // registration and removal stay paired.
            MultiEntitlementsProviderHolder.multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        }
        onUserOpenedSettings()
        return binding.root
    }

    /**
     * When the view is already gone, the elvis returns skip the refresh.
     */
    override fun onResume() {
        super.onResume()
        // Configured on every return to the page, so a sign-in made meanwhile shows.
        configureAccount(binding ?: return, interactor ?: return, UserProfile.newInstance(requireActivity()))
    }

    /**
     * Can arrive after onDestroyView if the provider reports late; the null binding then ends the
     * call.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider) {
        configureAccount(binding ?: return, interactor ?: return, UserProfile.newInstance(requireActivity()))
    }

    override fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, error: Exception) {
        // A sign-in whose entitlements could not be fetched is still a sign-in.
        issueAccessInformationProviderDidUpdateAccessInformation(provider)
    }

    /**
     * The listener is removed before the binding is dropped, so no further update is meant to
     * reach a page without a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (MultiEntitlementsProviderHolder.isConfigured()) {
            MultiEntitlementsProviderHolder.multiEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        }
        binding = null
    }

    /**
     * The interactor hears of the destruction before the fragment's own teardown runs.
     */
    override fun onDestroy() {
        interactor?.onDestroy()
        super.onDestroy()
    }

    /**
     * Colours are applied only when their key is present; the tab instance has no arguments, so
     * the layout's own colours stay.
     */
    private fun configureColorsAndToolbar(binding: MFragmentSettingsPageBinding) {
        val arguments = arguments
        if (arguments?.containsKey(KEY_BACKGROUND_COLOR) == true) {
            binding.root.setBackgroundColor(arguments.getInt(KEY_BACKGROUND_COLOR))
        }
        if (arguments?.containsKey(KEY_TEXT_COLOR) == true) {
            val textColor = arguments.getInt(KEY_TEXT_COLOR)
            listOf<TextView>(
                binding.mSettingsCloseButton, binding.accountTitle, binding.signInTitle, binding.purchasesTitle,
                binding.privacyPolicyConsentTitle, binding.pushNotificationSettingsTitle, binding.dataStorageTitle,
                binding.dataStorageDescription, binding.offlineDownloadModeTitle, binding.offlineDownloadModeDescription,
                binding.zoomLevelTitle, binding.zoomLevelDescription, binding.alphaBuildUtilsTitle, binding.appVersionTextView
            ).forEach { it.setTextColor(textColor) }
        }
        // Presented over the library the page has its own toolbar with a close button and keeps
        // its content clear of the status bar; as a tab it has neither.
        val handleTopContentPadding = arguments?.getBoolean(KEY_HANDLE_TOP_CONTENT_PADDING, false) ?: false
        // The toolbar is shown only in the presented form.
        binding.mSettingsToolbar.visibility = visibleIf(handleTopContentPadding)
        binding.mSettingsCloseButton.setOnClickListener {
            // Does nothing when no library fragment presenter is set.
            Provider.libraryFragmentPresenter.value?.popFragment(this)
        }
        if (handleTopContentPadding) {
            // On every inset dispatch the top padding is replaced with the system bar's top inset,
            // and the other sides are kept. The insets are returned unconsumed, so child views
            // still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
                insets
            }
        }
    }

    /**
     * Can run many times; each run reads the sign-in state afresh and replaces the click listeners
     * set by the run before. A preview deployment counts as login enabled. For example, with login
     * enabled, the user signed out, no login view configuration and no preview, neither the
     * sign-in card nor the account card is shown.
     */
    private fun configureAccount(binding: MFragmentSettingsPageBinding, interactor: SettingsPageInteractor, userProfile: UserProfile) {
        val signedIn = userProfile.isAuthenticated
        val loginEnabled = userProfile.isUserLoginEnabled || LibraryDeployment.isPreview()
        binding.signInCardView.visibility =
            visibleIf(loginEnabled && !signedIn && (userProfile.hasLoginViewConfiguration() || LibraryDeployment.isPreview()))
        binding.accountCardView.visibility = visibleIf(loginEnabled && signedIn)
        binding.signInButton.visibility = visibleIf(!signedIn)
        binding.signOutButton.visibility = visibleIf(signedIn)
        // Falls back to the generic account title when the profile has no user name.
        binding.accountTitle.text = userProfile.userName ?: localeContext.getString(R.string.ui_settings_account_title)
        binding.deleteAccountButton.visibility =
            visibleIf(signedIn && userProfile.appConfig?.deleteAccountUrlTemplate != null)
        binding.switchAccountButton.visibility = visibleIf(LibraryDeployment.isPreview())

        binding.signInButton.setOnClickListener { interactor.doSignIn() }
        // The same profile is read again after doSignOut, so the cards follow whatever it reports
        // once the sign-out is done.
        binding.signOutButton.setOnClickListener {
            interactor.doSignOut(userProfile)
            configureAccount(binding, interactor, userProfile)
        }
        binding.deleteAccountButton.setOnClickListener { interactor.doDeleteAccount(userProfile) }
        binding.switchAccountButton.setOnClickListener { interactor.doSwitchAccounts() }
    }

    private fun configureTexts(binding: MFragmentSettingsPageBinding) {
        // Each view is paired with the string resource it shows.
        val texts = mapOf<TextView, Int>(
            binding.mSettingsCloseButton to R.string.ui_close_button,
            binding.signInTitle to R.string.ui_sign_in_card_title,
            binding.signInButton to R.string.ui_button_title_sign_in,
            binding.signOutButton to R.string.ui_sign_out_button_title,
            binding.deleteAccountButton to R.string.ui_settings_delete_account_button,
            binding.switchAccountButton to R.string.ui_settings_switch_account_button,
            binding.purchasesTitle to R.string.ui_purchases_card_title,
            binding.restoreButton to R.string.ui_restore_button_title,
            binding.pushNotificationSettingsTitle to R.string.ui_settings_push_notifications_title,
            binding.pushNotificationSettingsButton to R.string.ui_settings_push_notifications_button,
            binding.dataStorageTitle to R.string.ui_settings_data_storage_title,
            binding.dataStorageDescription to R.string.ui_settings_data_storage_description,
            binding.offlineDownloadModeTitle to R.string.ui_settings_offline_download_mode_title,
            binding.offlineDownloadModeDescription to R.string.ui_settings_offline_download_mode_description,
            binding.privacyPolicyConsentTitle to R.string.ui_settings_privacy_policy_title,
            binding.changePrivacyPolicyConsentButton to R.string.ui_settings_privacy_policy_button,
            binding.alphaBuildUtilsTitle to R.string.ui_settings_alpha_build_title,
            binding.sendDebugInfoButton to R.string.ui_settings_send_debug_info_button,
        )
        texts.forEach { (view, stringId) -> view.text = localeContext.getString(stringId) }
    }

    /**
     * The toggle always gets two labels, internal then external, and a toggle index is used
     * directly as an index into options.
     */
    private fun configureDataStorage(binding: MFragmentSettingsPageBinding, interactor: SettingsPageInteractor, userProfile: UserProfile) {
        val options = StorageOption.availableStorageOptions(requireContext())
        // With only one storage option there is nothing to choose, so the whole selection is
        // hidden.
        binding.dataStorageSelection.visibility = visibleIf(options.size > 1)
        val toggle = binding.dataStorageToggle
        toggle.setToggleButtons(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external)
        )
        toggle.setSelected(options.indexOf(userProfile.storageLocation()))
        // The new location goes to the interactor along with a cancel callback, because the change
        // has to be confirmed first.
        toggle.setSelectionListener { index ->
            // Backing out of the confirmation puts the toggle back on the stored location.
            interactor.setStorageLocation(userProfile, options[index], CancelCallback {
                // Reads the stored location again rather than remembering the old index, so the
                // toggle matches whatever the profile holds.
                toggle.setSelected(options.indexOf(userProfile.storageLocation()))
            })
        }
    }

    /**
     * The labels are listed in the order of NewsOfflineDownloadMode.values(), because a toggle
     * index selects values()[index]; index 1, for example, is the second mode.
     */
    private fun configureOfflineDownloadMode(binding: MFragmentSettingsPageBinding, userProfile: UserProfile) {
        // Hidden when the app has no news content, since the mode only affects news downloads.
        binding.offlineDownloadMode.visibility = visibleIf(userProfile.appContainsNews())
        val modes = NewsOfflineDownloadMode.values()
        val toggle = binding.offlineDownloadModeToggle
        toggle.setToggleButtons(
            localeContext.getString(R.string.ui_offline_download_mode_never),
            localeContext.getString(R.string.ui_offline_download_mode_wifi),
            localeContext.getString(R.string.ui_offline_download_mode_always)
        )
        toggle.setSelected(modes.indexOf(userProfile.newsOfflineDownloadMode()))
        toggle.setSelectionListener { index ->
            userProfile.setNewsOfflineDownloadMode(modes[index])
            onOfflineDownloadSettingChanged(modes[index])
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden cards take up no space in the layout.
     */
    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    companion object {
        /**
         * Argument keys shared by newInstance and configureColorsAndToolbar.
         */
        private const val KEY_HANDLE_TOP_CONTENT_PADDING = "should_handle_top_content_padding"
        private const val KEY_TEXT_COLOR = "text_color"
        private const val KEY_BACKGROUND_COLOR = "background_color"

        /**
         * The page as a library tab.
         */
        @JvmStatic
        fun newInstance() = SettingsPageFragment()

        /**
         * The page presented on its own, in the given colours.
         */
        @JvmStatic
        fun newInstance(shouldHandleTopContentPadding: Boolean, textColor: Int, backgroundColor: Int) =
            SettingsPageFragment().apply {
                // The presented instance always carries all three keys, so both colours are always
                // applied to it.
                arguments = Bundle().apply {
                    putBoolean(KEY_HANDLE_TOP_CONTENT_PADDING, shouldHandleTopContentPadding)
                    putInt(KEY_TEXT_COLOR, textColor)
                    putInt(KEY_BACKGROUND_COLOR, backgroundColor)
                }
            }
    }
}

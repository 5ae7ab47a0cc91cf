/*
 * Shows one news section as a screen. It builds a themed layout with a top bar and a miniplayer,
 * then embeds a News3000Fragment for the feed configuration that the user profile's news config
 * resolves from the URL in the arguments. Create it through newInstance so that URL argument is
 * present. Subscriptions made while building the view go into one CompositeDisposable, which is
 * cleared when the view is destroyed and disposed when the fragment is destroyed.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.rxjava.disposables.CompositeDisposable

class NewsSectionFragment : Fragment() {
    private var userProfile : UserProfile? = null

    private val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The profile is loaded in onCreate so it is ready when onCreateView reads its appConfig;
        // every later read is null-safe, so a missing config only drops the matching setup.
        userProfile = UserProfile.newInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflatedLayout = inflater.inflate(R.layout.m_news_section_fragment, container, false)
        inflatedLayout.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        // The top bar's back action pops this fragment through the shared library presenter and
        // does nothing when no presenter is set; the disposable returned for the top bar and
        // miniplayer is tracked so it can be released with the view.
        manageMiniplayer(setupTopBarInView(inflatedLayout, userProfile?.appConfig?.topBarConfig) {
            val presenter = Provider.libraryFragmentPresenter.value
            presenter?.popFragment(this)
        }, userProfile?.appConfig?.miniplayerConfig).disposeIn(disposeBag)

        // Grab the URL from the arguments and plug the News3000 fragment into this one.
        val arguments = requireArguments()
        // Without a URL, or later without a matching feed configuration, the layout is returned
        // with its container left empty.
        val url = arguments.getString(URL_KEY) ?: return inflatedLayout
        // Resolve the feed configuration for the URL, if there is one.
        val feedConfig = userProfile?.appConfig?.newsConfig?.newsFeedClientConfiguration(url) ?: return inflatedLayout
        val adSlotIdentifier = userProfile?.appConfig?.newsConfig?.feedConfig?.adSlotIdentifier
        // A missing entitlement list becomes an empty array, so the embedded fragment always
        // receives one.
        val entitlements = userProfile?.appConfig?.newsConfig?.accessEntitlements?.toTypedArray() ?: emptyArray()
        // Both URL parameters take the URL from the resolved configuration, not the raw argument
        // string.
        val n3kContainerView = News3000Fragment.newInstance(-1, feedConfig, adSlotIdentifier, entitlements, feedConfig.url, feedConfig.url, true)
        // The child fragment manager ties the embedded fragment to this one, and replace swaps out
        // any child already in the container when the view is rebuilt.
        childFragmentManager.beginTransaction()
            .replace(R.id.m_n3k_fragment_container, n3kContainerView)
            .commit()

        return inflatedLayout
    }

    /**
     * Dispose is final and is done only when the fragment itself goes away.
     */
    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Clear, unlike dispose, leaves the bag usable, so a view rebuilt from the back stack can add
     * new subscriptions.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        const val URL_KEY = "url"

        fun newInstance(sectionUrl: String): NewsSectionFragment {
            val args = Bundle().apply {
                putString(URL_KEY, sectionUrl)
            }

            return NewsSectionFragment().apply {
                arguments = args
            }
        }
    }
}

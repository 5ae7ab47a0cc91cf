package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment

class NewsArticleFragment : Fragment() {
    object CreateFragment0 : (Boolean) -> Unit {
        override fun invoke(p0: Boolean) {
        }
    }
    object CreateFragment1 : (Boolean) -> Unit {
        override fun invoke(p0: Boolean) {
        }
    }
    object OnCreate0 : () -> Void? {
        override fun invoke(): Void? {
            return null
        }
    }
    /**
     * Always reports true; the other objects ignore their argument and do nothing.
     */
    object PaywallIapContext0 : () -> Boolean {
        override fun invoke(): Boolean {
            return true
        }
    }
    object StartLoadingGalleryPhotos2 : (Boolean) -> Unit {
        override fun invoke(p0: Boolean) {
        }
    }
    object StartLoadingGalleryPhotos3 : (Boolean) -> Unit {
        override fun invoke(p0: Boolean) {
        }
    }
    // Opens the link externally when it was not handled in-app, then hides the loading indicator.
    private class OnLinkClickedHandled0(private val url: String, private val context: Context, private val view: View) : (Boolean) -> Unit {
        override fun invoke(handled: Boolean) {
            // Only unhandled links are opened externally, so a handled link never launches a
            // second screen.
            if (!handled) {
                CommonIntentLauncher.openUrl(url,
                context)
            }
            // The indicator is hidden whether or not the link was handled; the safe call skips it
            // when the view has no such child.
            view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.apply {
                setVisibility(View.GONE)
            }
        }
    }
    // Shared click listener; classId selects which fragment handles the click.
    class ExternalSyntheticLambda0(private val fragment: Fragment, private val classId: Int) : View.OnClickListener {
        override fun onClick(view: View) {
            when(classId) {
                // classId 0 requires the fragment to be a NewsArticleFragment; the cast throws
                // ClassCastException on any other fragment.
                0 -> {
                    (fragment as NewsArticleFragment).onNewsArticleClick(view)
                }
                1 -> {
                    (fragment as PushNotificationSettingsFragment).onPushSettingsClick(view)
                }
                else -> {
                    (fragment as PrivacyPolicyFragment).onPrivacyPolicyClick(view)
                }
            }
        }
    }

}

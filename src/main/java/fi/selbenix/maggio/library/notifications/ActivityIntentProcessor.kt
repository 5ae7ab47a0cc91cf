/*
 * Routes an incoming activity intent to the first opener that recognises it, checking article,
 * issue bookmark, tab, section URL and then external URL. If none matches, it falls back to the
 * notifications manager. Any opener, or the manager, may be null, and that route is then skipped.
 * A push tap is reported to analytics only after the chosen route has run.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.ui.IntentSource

class ActivityIntentProcessor(
        private val notificationsManager: NotificationsManager?,
        private val intentArticleOpener: IntentArticleOpener?,
        private val intentIssueBookmarkOpener: IntentIssueBookmarkOpener?,
        private val intentUrlOpener: IntentUrlOpener?,
        private val intentTabOpener: IntentTabOpener?,
        private val sectionFrontUrlOpener: IntentSectionUrlOpener?,
) {
	/**
	 * Mutually exclusive handling of incoming intents
	 * @param intent incoming intent
	 */
	fun checkForOpenData(intent: Intent) {
		// as? yields null when the extra is missing or has another type, so every source check
		// below then fails.
		val intentSource: IntentSource? = (intent.getSerializableExtra("intent-source") as? IntentSource)
		if (intentArticleOpener?.checkArticleFromIntent(intent) == true) {
			// The article route reports the tap inside the callback, with wasFound taken from
			// whether the article actually opened.
			intentArticleOpener.openArticleFromIntent(intent) { didOpenArticle ->
				val publisherItemId = intentArticleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
				if (intentSource == IntentSource.NOTIFICATION) {
					userDidTapAPushNotification(PushArticleTapInfo(
							publisherItemId = publisherItemId,
							wasFound = didOpenArticle,
					))
				}
			}
		} else if (intentIssueBookmarkOpener?.checkIssueBookmarkFromIntent(intent) == true) {
			intentIssueBookmarkOpener.openIssueFromIntent(intent)
			if (intentSource == IntentSource.NOTIFICATION) {
				userDidTapAPushNotification(null)
			}
		} else if (intentTabOpener?.checkTabIdFromIntent(intent) == true) {
			intentTabOpener.openTabFromIntent(intent)
			if (intentSource == IntentSource.NOTIFICATION) {
				userDidTapAPushNotification(null)
			}
		} else if (sectionFrontUrlOpener?.checkSectionUrlFromIntent(intent) == true) {
			sectionFrontUrlOpener.openSectionUrlFromIntent(intent)
			if (intentSource == IntentSource.NOTIFICATION) {
				userDidTapAPushNotification(null)
			}
		} else if (intentUrlOpener?.intentContainsExternalUrl(intent) == true) {
			intentUrlOpener.openExternalUrlFromIntent(intent)
			if (intentSource == IntentSource.NOTIFICATION) {
				userDidTapAPushNotification(null)
			}
		} else {
			// Without extras nothing is processed or reported.
			val bundle = intent.extras ?: return

			if (notificationsManager != null) {
				notificationsManager.processMessage(bundle)
				// This tap report depends on the bundle itself rather than on intentSource, and it
				// runs after processMessage.
				if (notificationsManager.checkNotificationFromBundle(bundle)) {
					userDidTapAPushNotification(null)
				}
			}
		}
	}
}

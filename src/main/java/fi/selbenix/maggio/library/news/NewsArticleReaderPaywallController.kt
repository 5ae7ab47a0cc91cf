/*
 * Connects one article's reader screen to the shared news paywall. When a paywall exists, it adds
 * a meter strip below the article and registers for paywall state changes and for access changes
 * keyed by the article's uuid. Each change rebuilds a view model that sets the strip text and
 * height and can open a full-screen purchase flow. Purchase, sign-in and register screens are HTML
 * files shown by a PurchaseFlowViewPresenter in the overlay container, and the close handlers
 * clear that presenter. Callers observe closeListener to leave the article and
 * articleBecameAccessibleListener to react to granted access, and call onDestroy to drop the state
 * listener.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.ViewGroup
import fi.joroistenlehti.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import android.content.res.Resources
import java.io.File
import java.util.UUID

internal class NewsArticleReaderPaywallController(
	private val context: Activity,
	private val article: NewsArticle,
	private val httpServerPort: Int,
	private val meterContainerView: ViewGroup,
	private val overlayContainer: ViewGroup,
	private val webViewHolder: WebViewHolder,
	newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
) : PaywallInfoProvider,
	PaywallMeterOverlay.Listener,
	NewsPaywallArticleAccessStateListener,
	PurchaseFlowViewPresenter.Listener,
	NewsPaywallStateListener {

	val resources: Resources = context.resources

	/**
	 * Stays null when there is no paywall, so the safe-call updates to the strip do nothing.
	 */
	private var paywallMeterStripView: PaywallMeterStripView? = null
	private val closeSubject = PublishSubject.create<Unit>()
	val closeListener: Observable<Unit> = closeSubject
	private val articleBecameAccessibleSubject = PublishSubject.create<Unit>()
	val articleBecameAccessibleListener: Observable<Unit> = articleBecameAccessibleSubject
	/**
	 * Read once at construction; if null, init registers nothing and most handlers reduce to
	 * no-ops through safe calls.
	 */
	val paywall = NewsPaywallHolder.paywall
	private val newsPaywallHtmlProvider = AssetPackHtmlProvider
	private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier({ context })

	val paywallViewModelProvider = ViewModelProvider(
		paywall,
		newsPaywallHtmlProvider
	)

	private val paywallIapContext =
		PaywallIapContext(
			restoreIsTriggeredByUser = { true },
			onRestoreSubscriptionCallback = subscriptionRestoreUiNotifier::notifyUserIfNeeded
		)

	private val productDetailManagerProvider = PurchaseManagerProvider

	/**
	 * May be null, in which case purchase and restore requests are skipped without notice.
	 */
	private val purchaseManager: PurchaseManager? =
		productDetailManagerProvider.productDetailManager(context, paywallIapContext)

	private val globalKeyValueStore: KeyValueStore =
		Maggio.getGlobalKeyValueStore(context)

	/**
	 * The trailing lambda supplies the article's access context string, falling back to "unknown"
	 * when there is no paywall.
	 */
	private val paywallMeterOverlay = PaywallMeterOverlay(
		context = context,
		globalKeyValueStore = globalKeyValueStore,
		listener = this,
		paywallInfoProvider = this,
		iapContext = paywallIapContext
	) { paywall?.accessHtmlContextStateForArticle(article) ?: "unknown" }

	/**
	 * Set by showPaywall and cleared by the close handlers; while non-null it also stops
	 * updatePaywallScreen from opening another flow.
	 */
	private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

	init {
		if (paywall != null) {
			val paywallMeterStripView = PaywallMeterStripView(
				context,
				newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context),
				newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
			)

			// The strip's button opens the subscribe flow with an empty context map and then
			// records an analytics event.
			paywallMeterStripView.setOnGetAccessClickListener {
				onPaywallMeterSubscribe(emptyMap())
				onPaymeterGetAccessTapped(article)
			}

			this.paywallMeterStripView = paywallMeterStripView
			meterContainerView.addView(paywallMeterStripView)

			paywall.addStateListener(this)
			paywall.addArticleListener(this, article.uuid())
		}
	}

	//region Paywall flow
	private fun showPaywall(file: File, context: PurchaseFlowType, additionalContext: Map<String, String>) {
		// context.value becomes the presenter's initial context, which onCloseButtonClicked later
		// compares to decide whether closing the flow also closes the article.
		purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
			httpServerPort,
			newsPaywallHtmlProvider,
			file,
			overlayContainer,
			paywall,
			paywallIapContext,
			{ paywall?.accessHtmlContextStateForArticle(article) ?: "unknown" },
			context.value
		).also {
			it.listener = this
			it.presentView(
				article,
				PurchaseFlowViewPresenter.InjectionContext(
					catalogEntry = null,
					additionalContext = additionalContext
				)
			)
		}
	}

	private fun showPaywallRegister(additionalContext: Map<String, String>) {
		val registerFile = newsPaywallHtmlProvider.registerFile ?: return
		showPaywall(registerFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_REGISTER, additionalContext)
	}

	private fun showPaywallSubscribe(additionalContext: Map<String, String>) {
		val paywallScreenFile = newsPaywallHtmlProvider.paywallScreenFile ?: return
		showPaywall(paywallScreenFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE, additionalContext)
	}

	//endregion

	private fun updateMeterStrip(text: String?, getAccessText: String?) {
		// A null text hides the strip by collapsing the container to zero height; the strip keeps
		// its previous labels.
		if (text != null) {
			updateMeterVerticalSpace(
				resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
			)

			paywallMeterStripView?.text = text
			paywallMeterStripView?.getAccessText = getAccessText
		} else {
			updateMeterVerticalSpace(0)
		}
	}

	private fun updateMeterVerticalSpace(height: Int) {
		// Without layout params the height is left unchanged.
		meterContainerView.layoutParams?.let {
			it.height = height
		}
	}

	private fun updatePaywallScreen(paywallFile: File?) {
		// Repeated state changes while a flow is showing must not stack a second presenter over
		// it.
		if (purchaseFlowViewPresenter != null) {
			return
		}

		if (paywallFile == null) {
			return
		}

		showPaywall(paywallFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL, emptyMap())
	}

	//region NewsPaywallArticleAccessStateListener
	override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
		// Works on this controller's article and ignores the uuid argument. The state is read
		// again on newsPaywall after the metered request and refresh, so the accessible event
		// reflects the updated state.
		val accessState = paywall?.accessStateForArticle(this.article)
		if (accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
			paywall?.requestMeteredAccessToArticle(this.article)
		}

		updatePaywallForArticle(this.article)

		if (newsPaywall.accessStateForArticle(this.article) == NewsArticleAccessState.HAS_ACCESS) {
			articleBecameAccessibleSubject.onNext(Unit)
		}
	}

	override fun onCloseButtonClicked() {
		// Example: a flow opened as PURCHASE_FLOW_CONTEXT_PAYWALL gives closeArticle true,
		// dispose(false) and a close event, while a sign-in flow gives dispose(true) and keeps the
		// article open. With no presenter, null never equals the value, so nothing is emitted.
		val closeArticle = purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value

		purchaseFlowViewPresenter?.dispose(!closeArticle)
		purchaseFlowViewPresenter = null

		if (closeArticle) {
			closeSubject.onNext(Unit)
		}
	}

	override fun onCloseViewRequest() {
		purchaseFlowViewPresenter?.dispose(true)
		purchaseFlowViewPresenter = null
	}

	override fun onResetMeterClicked() {
		purchaseFlowViewPresenter?.dispose(true)
		purchaseFlowViewPresenter = null

		paywall?.debug_resetMeter()
	}

	override fun onStartPurchase(productIdentifier: String) {
		// An identifier the IAP context does not know ends the call with no purchase.
		val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return

		// Purchase errors go to the presenter on screen, or to null if none is showing.
		paywallIapContext.purchaseErrorListener = purchaseFlowViewPresenter

		purchaseManager?.purchase(product)
	}

	fun showPaywallSignIn(additionalContext: Map<String, String>) {
		val signInScreenFile = newsPaywallHtmlProvider.signInScreenFile ?: return

		showPaywall(signInScreenFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_SIGN_IN, additionalContext)
	}

	fun updatePaywallForArticle(article: NewsArticle) {
		// Shared path for both paywall listeners, so state and access changes refresh the screen,
		// strip and overlay the same way.
		val viewModel = paywallViewModelProvider.viewModel(article)

		updatePaywallScreen(viewModel.paywallFile)

		updateMeterStrip(
			text = viewModel.meterStripText,
			getAccessText = viewModel.meterStripGetAccessText
		)

		// The overlay adjustment always uses this controller's article, even when a different
		// article is passed in.
		paywallMeterOverlay.adjustViewsForPaywall(
			webViewHolder.containerView,
			webViewHolder.webView,
			this.article,
			false
		)
	}

	//endregion

	//region NewsPaywallStateListener
	override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
		updatePaywallForArticle(article)
	}

	//endregion

	fun onDestroy() {
		// Only the state listener registered in init is removed here.
		paywall?.removeStateListener(this)
	}

	//region PaywallInfoProvider
	override fun paywallViewModel(article: NewsArticle) = paywallViewModelProvider.viewModel(article)

	/**
	 * No action here; metered access for this article is requested in
	 * newsPaywallDidChangeAccessState instead.
	 */
	override fun requestMeteredAccessToArticle(article: NewsArticle) = Unit

	//endregion

	//region PaywallMeterOverlay.Listener

	override fun onRegisterClicked() = Unit

	/**
	 * Left empty; sign-in from the meter overlay arrives through onPaywallMeterSignIn with its
	 * parameters.
	 */
	override fun onSignInClicked() = Unit

	override fun onPaywallMeterSignIn(params: Map<String, String>) {
		showPaywallSignIn(params)
	}

	override fun onPaywallMeterRegister(params: Map<String, String>) {
		showPaywallRegister(params)
	}

	override fun onPaywallMeterSubscribe(params: Map<String, String>) {
		showPaywallSubscribe(params)
	}

	override fun onRestorePurchases() {
		purchaseManager?.restorePurchases()
	}

	//endregion
}

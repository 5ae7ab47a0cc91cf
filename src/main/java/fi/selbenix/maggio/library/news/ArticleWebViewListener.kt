/*
 * Handles article web view callbacks for gallery links, outbound links, fullscreen video, sign-in
 * and swiping. Gallery, sign-in and swipe requests are not acted on here. They are emitted through
 * PublishSubjects, so only subscribers attached at emission time receive them. Fullscreen video is
 * added to overlayContainer and tracked in videoViewContainer until onHideCustomView removes it.
 * Both custom-view methods do nothing unless the context is an OrientationControlActivity.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class ArticleWebViewListener : NewsPagerAdapter.WebViewListener {
    private val openGalleryPublisher = PublishSubject.create<Triple<List<NewsPhoto>, Int, NewsArticle>>()
    private val openSignInPublisher = PublishSubject.create<Unit>()
    private val photoGalleryInterceptedPublisher = PublishSubject.create<NewsArticle>()
    private val enableSwipingPublisher = PublishSubject.create<Boolean>()

    val openGalleryObservable: Observable<Triple<List<NewsPhoto>, Int, NewsArticle>>
        get() = openGalleryPublisher

    val openSignInObservable: Observable<Unit>
        get() = openSignInPublisher

    val photoGalleryInterceptedObservable: Observable<NewsArticle>
        get() = photoGalleryInterceptedPublisher

    val enableSwipingObservable: Observable<Boolean>
        get() = enableSwipingPublisher

    private var videoViewContainer: FrameLayout? = null
    private var isDisplayingVideoInFullscreen = false

    val context: Context
    val view: View
    private val overlayContainer: ViewGroup?
    val httpServer: NewsArticleHttpServerFullArticleProvider

    constructor(
            context: Context,
            view: View,
            overlayContainer: ViewGroup?,
            httpServer: NewsArticleHttpServerFullArticleProvider
        ) {
        this.context = context
        this.view = view
        this.overlayContainer = overlayContainer
        this.httpServer = httpServer
    }

    /**
     * Returns the first gallery containing any photo matching the url, or null when there are no
     * galleries or none match.
     */
    private fun photoGalleryFromUrl(url: String, article: NewsArticle): List<NewsPhoto>? {
        article.photoGalleries?.forEach { photoGallery ->
            if (photoGallery.any { it.matchesUrl(url) }) {
                return photoGallery
            }
        }
        return null
    }

    override fun onHideCustomView() {
        val activity = context as? OrientationControlActivity ?: return
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // It removes the tracked view, then clears the state so a later show starts fresh.
        overlayContainer?.removeView(videoViewContainer)

        isDisplayingVideoInFullscreen = false
        videoViewContainer = null

        activity.setDefaultOrientationSupport()
    }

    override fun onLinkClicked(url: String, article: NewsArticle) {
        onLinkClickedFromArticle(url, article)

        // With no opener available, the run branch opens the URL directly.
        val universalLinkOpener: IUniversalLinkOpener? = Provider.universalLinkOpener.value

        // The indicator is visible while the opener works and hidden in its callback; a false
        // handledByApp sends the URL to CommonIntentLauncher.
        val action = universalLinkOpener?.let {
            view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.apply { visibility = View.VISIBLE }
            it.tryToOpenUniversalLink(url) { handledByApp ->
                if (!handledByApp) {
                    CommonIntentLauncher.openUrl(url, context)
                }

                view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.apply { visibility = View.GONE }
            }
        } ?: run {
            CommonIntentLauncher.openUrl(url, context)
        }

        // A NOT_HANDLED result from the opener also falls back to opening the URL directly.
        if (action == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val activity = context as? OrientationControlActivity ?: return
        // Custom views that are not FrameLayouts are ignored, and the fullscreen state stays
        // unchanged.
        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true
            videoViewContainer = view
            overlayContainer?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            activity.enableFullOrientationSupport()
        }
    }

    override fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean {
        // Galleries are searched on the full article from httpServer, and that full article, not
        // the one passed in, is what gets published.
        val fullArticle = httpServer.getFullArticle(article)
        photoGalleryFromUrl(url, fullArticle)?.let { photoGallery ->
            val clickedIndex = photoGallery.indexOfFirst { it.matchesUrl(url) }
            // Subscribers get the interception event before the open-gallery event.
            photoGalleryInterceptedPublisher.onNext(fullArticle)
            openGalleryPublisher.onNext(Triple(photoGallery, clickedIndex, fullArticle))
            return true
        }
        return false
    }

    override fun onOpenSignIn() {
        openSignInPublisher.onNext(Unit)
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        enableSwipingPublisher.onNext(enabled)
    }
}

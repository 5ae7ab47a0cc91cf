/*
 * Groups app-wide dependencies as wrapper fields on one object, so they can be reached anywhere in
 * the process through Provider. Every field is one of four wrapper kinds from the common promise
 * package: single, single optional, current value, or current not-null value.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.promise.ProviderCurrentNotNullValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import org.chromium.net.CronetEngine

internal object Provider {

    val localNewsFeedIdListManager = ProviderSingleWrapper<LocalNewsFeedIdListManager>()
    val tabGroupConfigProvider = ProviderSingleWrapper<TabGroupConfigProvider>()

    val loginStateProvider = ProviderSingleWrapper<LoginStateProvider>()

    /**
     * The wrapped type is an Optional, so a present wrapper value can still express that no Cronet
     * engine exists.
     */
    val newsCronetInstance = ProviderCurrentValueWrapper<Optional<CronetEngine>>()
    val newsArticleOpenerFactory = ProviderCurrentValueWrapper<NewsArticleOpenerFactory>()
    val newsSectionOpenerFactory = ProviderCurrentValueWrapper<NewsSectionOpenerFactory>()
    /**
     * Constructed with false, so this flag has a non-null value without any caller setting it.
     */
    val onDemandArticleEnabled = ProviderCurrentNotNullValueWrapper(false)

    val universalLinkOpener = ProviderCurrentValueWrapper<IUniversalLinkOpener>()

    val libraryFragmentPresenter = ProviderCurrentValueWrapper<FragmentPresenter>()
    /**
     * Also wraps an Optional, so absence of a book library controller is a value of its own.
     */
    val bookLibraryController = ProviderSingleWrapper<Optional<BookLibraryController>>()

    val useSingleArticleReader = ProviderCurrentNotNullValueWrapper(false)

    val savedArticlesService = ProviderSingleWrapper<Optional<SavedArticlesService>>()

    /**
     * Uses the optional wrapper kind, unlike savedArticlesService, which wraps an Optional type
     * inside a plain single wrapper.
     */
    val jwtProvider = ProviderSingleOptionalWrapper<JwtProvider>()

    val analyticsContextProvider = ProviderSingleOptionalWrapper<AnalyticsContextProvider>()

}

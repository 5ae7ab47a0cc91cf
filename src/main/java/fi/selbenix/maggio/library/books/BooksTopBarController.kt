/*
 * Supplies the book library's action bar. actionBar uses the item id and title to choose between
 * the app logo and a back button, and to decide whether a downloads button is added. setTopBar
 * then builds that bar in the given view. Clicks become ActionBarProvider.ButtonClick events
 * pushed through a PublishSubject, which onButtonClicked exposes. The context, inflater, profile
 * and logo provider sit in nullable fields that onDestroyView clears, and after that setTopBar
 * returns null instead of building anything.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.configureMiniplayerView
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile,
) : ActionBarProvider {
    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()

    /**
     * A PublishSubject only delivers clicks to observers subscribed when the click happens, so
     * listeners must subscribe before the bar is shown.
     */
    private val buttonClickSubject: PublishSubject<ActionBarProvider.ButtonClick> = PublishSubject.create()
    val onButtonClicked: Observable<ActionBarProvider.ButtonClick> = buttonClickSubject

    private fun setTopBar(
        actionBarView: ViewGroup,
        isTabsVisible: Boolean,
        hasDownloadedBooksButton: Boolean,
    ): Single<ActionBarProvider.ExtraContents>? {
        // Any released dependency makes the whole call return null, so nothing is built after
        // onDestroyView.
        val layoutInflater = layoutInflater ?: return null
        val userProfile = userProfile ?: return null
        val context = context ?: return null
        val appLogoProvider = appLogoProvider ?: return null
        // Existing tab bar content is reused when the bar has already been set up. Otherwise the
        // layout is inflated and attached. Because attachToRoot is true, inflate returns
        // actionBarView itself, so later lookups search the whole bar.
        val tabbarContentView: View = actionBarView
            .findViewById(fi.joroistenlehti.R.id.m_tabbar_content)
            ?: layoutInflater.inflate(
                fi.joroistenlehti.R.layout.m_buttons_tabbar_content,
                actionBarView,
                true,
            )

        val topbarConfig: TopBarConfig? = userProfile.appConfig?.topBarConfig

        val appLogoView = tabbarContentView.findViewById<ImageView>(fi.joroistenlehti.R.id.m_app_logo)

        // With no app config, navigation falls back to AUTO.
        val navigationMode: NavigationMode = userProfile.appConfig?.getNavigationMode()
            ?: NavigationMode.AUTO
        // WITH_BUTTONS forces the logo to the left. Other modes take the configured position,
        // which also defaults to LEFT.
        val appLogoPosition: AppLogoPosition =
            if (navigationMode == NavigationMode.WITH_BUTTONS) {
                AppLogoPosition.LEFT
            } else {
                userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
            }

        val rightTopBarButtonIds: MutableList<String> = mutableListOf()
        val buttonHandlers: MutableMap<String, () -> Unit> = mutableMapOf()

        // Downloads is added ahead of the default button ids, and its handler emits a BookActions
        // click.
        if (hasDownloadedBooksButton) {
            rightTopBarButtonIds.add("Downloads")
            buttonHandlers["Downloads"] = {
                buttonClickSubject.onNext(ActionBarProvider.ButtonClick.BookActions)
            }
        }
        rightTopBarButtonIds.addAll(TopBarButtonIds.DEFAULT_BUTTONS)
        // The back handler exists only when tabs are visible. Otherwise null is passed and no back
        // click is wired. The explicit Unit gives the lambda the () -> Unit type.
        val backButtonHandler = if (isTabsVisible) {
            {
                buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back)
                Unit
            }
        } else {
            null
        }
        setupTopBarInView(
            view = actionBarView,
            config = topbarConfig,
            buttons = rightTopBarButtonIds,
            callbacks = buttonHandlers,
            onBackClickListener = backButtonHandler,
        )

        // The logo is adjusted only in the featured case, where no back button is wired.
        if (!isTabsVisible) {
            adjustAppLogo(
                context = context,
                imageView = appLogoView,
                appLogoProvider = appLogoProvider,
                navigationMode = navigationMode,
                appLogoPosition = appLogoPosition,
            )
        }
        // The miniplayer is configured only when the Single emits its view, and that view is
        // returned as the extra contents.
        return miniplayerView(tabbarContentView as ViewGroup).map { miniplayerView ->
            configureMiniplayerView(miniplayerView, userProfile.appConfig?.miniplayerConfig)
            ActionBarProvider.ExtraContents(miniplayerView)
        }
    }

    // The featured tab shows the app logo; other views get a back button,
    // plus the downloads button when neither an item nor a title is given.
    override fun actionBar(
        itemId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ActionBarProvider.ExtraContents>? {
        return when {
            // For example, the featured id gives the logo and no downloads. A null id with the
            // title "X" gives a back button only. A null id with a null title gives a back button
            // and downloads.
            itemId != null && itemId == R.id.booklibraryui_navigation_featured ->
                setTopBar(actionBarView, isTabsVisible = false, hasDownloadedBooksButton = false)
            else ->
                setTopBar(
                    actionBarView,
                    isTabsVisible = true,
                    hasDownloadedBooksButton = itemId == null && title == null,
                )
        }
    }

    /**
     * The click subject is left open, so existing subscribers stay attached until their owner
     * disposes them.
     */
    override fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}

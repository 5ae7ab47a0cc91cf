/*
 * Sets up an app's top bar view: it shows or hides the tool buttons, picks their icons, sets the
 * logo and background, wires click actions and embeds an audio miniplayer. setupTopBarInView is
 * the usual entry point. It finds the content layout, runs configureTopBar for appearance, then
 * configureTopBarButtonsActions for clicks. Tool buttons are keyed by the strings "Search",
 * "Notifications", "Settings", "Share", "Bookmark" and "Downloads", used alike by
 * toolButtonsFromView, topBarButtonForId and the callback maps. The miniplayer view is reused or
 * inflated by miniplayerView only when a book library controller exists; configureTopBar hides it,
 * while manageMiniplayer feeds it playback state.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton

import fi.joroistenlehti.R
import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.configureMiniplayerView
import fi.selbenix.booklibraryui.ResourceIds
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Turns the app's MiniplayerConfig into a MiniplayerController.Config with the progress bar at the
 * top; a null config leaves every color null.
 */
fun configureMiniplayerView(
    binding: BooklibraryuiMiniplayerBinding,
    config: MiniplayerConfig?
) {
    // Resolves to the imported overload, which takes a MiniplayerController.Config rather than a
    // MiniplayerConfig.
    configureMiniplayerView(
        binding,
        MiniplayerController.Config(
            progressBarPosition = MiniplayerController.Config.ProgressBarPosition.TOP,
            backgroundColor = config?.backgroundColor,
            tintColor = config?.tintColor,
            progressColor = config?.progressColor,
            progressBarColor = config?.progressBarColor
        )
    )
}

private fun configureTopBar(
    topBarView: ViewGroup,
    config: TopBarConfig?,
    showBackButton: Boolean = false,
    shouldShowButtons: Boolean = true,
    enabledToolButtons: List<String>,
    toggleStates: Map<String, Boolean>
) {
    // The back button is visible only when showBackButton is true; setupTopBarInView sets it from
    // whether a back listener exists.
    topBarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).visibility = if (showBackButton) View.VISIBLE else View.GONE

    val appLogoView = topBarView.findViewById<ImageView>(R.id.m_app_logo)
    val tabBarButtonImagesProvider = TabBarButtonImagesProvider(config)
    val toolButtons = toolButtonsFromView(topBarView)
    // Every button found in the view is visited: it is shown and enabled only if shouldShowButtons
    // holds and its id is in enabledToolButtons, otherwise it is hidden and disabled.
    for ((id, button) in toolButtons) {
        if (shouldShowButtons && enabledToolButtons.contains(id)) {
            button.visibility = View.VISIBLE
            button.isEnabled = true
            if (TopBarButtonIds.isToggleButton(id)) {
                // A toggle id missing from toggleStates counts as off, so a "Bookmark" absent from
                // the map gets its off-state image.
                val state = toggleStates[id] ?: false
                val drawable = tabBarButtonImagesProvider.drawableForToggleButtonId(id, state)
                button.setImageDrawable(drawable)
            } else {
                val drawable = tabBarButtonImagesProvider.drawableForButtonId(id)
                button.setImageDrawable(drawable)
            }
        } else {
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }

    val appLogoProvider = AppLogoProvider(config)
    // A null drawable clears whatever logo image was set before.
    val drawable: Drawable? = appLogoProvider.appLogoDrawableForTopBarWithButtons
    appLogoView.setImageDrawable(drawable)

    // With no config or no background color, the view keeps its existing background.
    val backgroundColor = config?.backgroundColor
    if (backgroundColor != null) {
        topBarView.setBackgroundColor(backgroundColor.light)
    }

    // The miniplayer starts hidden; errors (e.g. books not configured) are ignored
    miniplayerView(topBarView).subscribeBy(onError = {}, onSuccess = {
        val miniplayerBinding = it
        miniplayerBinding.root.visibility = View.GONE
    })
}

internal fun configureTopBarButtonsActions(
    bar: View,
    config: TopBarConfig?,
    callbacks: Map<String, () -> Unit>,
    onBackClickListener: (() -> Unit)? = null
) {
    val appLogoView = bar.findViewById<ImageView>(R.id.m_app_logo)
    // Both the back button and the logo call the same listener; with a null listener the clicks do
    // nothing.
    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener { onBackClickListener?.invoke() }
    appLogoView.setOnClickListener { onBackClickListener?.invoke() }
    // Built-in actions exist only for "Settings", "Notifications" and "Search"; other ids act only
    // through caller callbacks.
    val toolWithCallbacks: MutableMap<String, () -> Unit> = mutableMapOf<String, () -> Unit>(
        "Settings" to {
            // Fallbacks when colors are not configured: white text on a black background.
            val textColor = config?.settingsConfig?.colorGroup?.light ?: Color.WHITE
            val backgroundColor = config?.backgroundColor?.light ?: Color.BLACK
            val settingsPage = SettingsPageFragment.newInstance(
                shouldHandleTopContentPadding = true,
                textColor = textColor,
                backgroundColor = backgroundColor
            )
            // If no presenter is set, the click does nothing.
            Provider.libraryFragmentPresenter.value?.presentFragment(settingsPage, "Settings")
        },
        "Notifications" to {
            NavigationCoordinatorHolder.navigationCoordinator?.showPushNotificationSettingsUI()
        },
        "Search" to {
            val baseUrl = config?.searchConfig?.searchBaseUrlTemplate ?: ""
            // Fallback colors come from ColorGroup defaults when the search or background config
            // is absent.
            val colorGroup = config?.searchConfig?.searchColorGroup ?: ColorGroup.defaultBackground
            val backgroundColor = config?.backgroundColor ?: ColorGroup.defaultForeground
            val fragment = SearchNewsFragment.create(
                urlSearchTemplate = baseUrl,
                tabGroupName = "Search",
                toolBarTintColor = colorGroup,
                showCloseButton = true,
                backgroundColor = backgroundColor
            )
            Provider.libraryFragmentPresenter.value?.presentFragment(fragment, "Search")
        }
    )
    // Caller callbacks replace built-in ones with the same key, so passing "Search" swaps out the
    // default search page.
    toolWithCallbacks.putAll(callbacks)
    // Calls the private overload taking the button view and the finished callback map.
    configureTopBarButtonsActions(bar, toolWithCallbacks)
}

internal fun manageMiniplayer(
    topBarView: ViewGroup,
    config: MiniplayerConfig?
): Disposable {

    // The Single becomes a MiniplayerController, and each AudioPlayerGateway.state emission is
    // then paired with it. The caller must dispose the returned Disposable to stop updates. Any
    // error, including books not being configured, ends the stream silently.
    return miniplayerView(topBarView).map {
        val miniplayerBinding = it
        configureMiniplayerView(miniplayerBinding, config)
        return@map MiniplayerController(miniplayerBinding)
    }.toObservable().flatMap { controller ->
        AudioPlayerGateway.state.map {
            return@map Pair(controller, it)
        }
    }.subscribeBy(onError = {}, onNext = { pair ->
        pair.first.onPlaybackStateChanged(pair.second)
    })
}

/**
 * Emits the binding for the miniplayer inside the bar's miniplayer container. It fails if no book
 * library controller exists or the container is missing.
 */
internal fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle().map {
        if (!it) {
            throw Exception("Books is not configured")
        }
        val container = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container) ?: throw Exception("Miniplayer container not found")
        // An existing miniplayer with that id is reused, so repeated calls never add a second
        // copy.
        val miniplayerView = container.findViewById<View>(ResourceIds.miniplayerId) ?: run {
            // It is inflated with attachToRoot false so that the container's layout params apply,
            // then added explicitly.
            val miniplayerView = LayoutInflater.from(container.context).inflate(ResourceIds.miniplayerLayout, container, false)
            container.addView(miniplayerView)
            miniplayerView
        }
        miniplayerView
    }.map {
        BooklibraryuiMiniplayerBinding.bind(it)
    }
}

/**
 * Returns the content layout so callers can later pass it to manageMiniplayer or
 * topBarButtonForId.
 */
internal fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<String> = TopBarButtonIds.DEFAULT_BUTTONS,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackClickListener: (() -> Unit)? = null
): ViewGroup {
    // Both configuration steps below work on this inner layout, not on the passed view.
    val contentLayout = view.findViewById<ViewGroup>(R.id.m_tabbar_content)
    configureTopBar(
        topBarView = contentLayout,
        config = config,
        showBackButton = onBackClickListener != null,
        shouldShowButtons = true,
        enabledToolButtons = buttons,
        toggleStates = toggleState
    )
    configureTopBarButtonsActions(bar = contentLayout, config = config, callbacks = callbacks, onBackClickListener = onBackClickListener)
    return contentLayout
}

fun adjustAppLogo(
    context: Context,
    imageView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    libraryPageScroller: LibraryPageScroller? = null
) {
    // In button navigation mode only the alignment and margin change; the drawable and visibility
    // stay as they are.
    if (navigationMode == NavigationMode.WITH_BUTTONS && imageView != null) {
        // The cast assumes the logo sits in a LinearLayout; any other parent throws
        // ClassCastException.
        val params = imageView.layoutParams as LinearLayout.LayoutParams
        imageView.scaleType = ImageView.ScaleType.FIT_START
        params.leftMargin =
            context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons)
                .toInt()
    } else if (appLogoProvider.appLogoDrawable != null && imageView != null) {
        imageView.setImageDrawable(appLogoProvider.appLogoDrawable)
        imageView.visibility = View.VISIBLE
        // Tapping the logo scrolls the current page to the top; with no scroller the tap does
        // nothing.
        imageView.setOnClickListener {
            libraryPageScroller?.scrollCurrentPageToTop()
        }
        val params =
            imageView.layoutParams as LinearLayout.LayoutParams
        // Only LEFT aligns to the start; every other position centers the logo with its own
        // margin.
        if (appLogoPosition == AppLogoPosition.LEFT) {
            imageView.scaleType = ImageView.ScaleType.FIT_START
            params.leftMargin =
                context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left)
                    .toInt()
        } else {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            params.leftMargin =
                context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center)
                    .toInt()
        }
        // The params are assigned back so that the changed margin takes effect in layout.
        imageView.layoutParams = params
    } else if (imageView != null) {
        // With no logo drawable outside button mode, the view is hidden.
        imageView.visibility = View.GONE
    }
}

/**
 * The map holds only the buttons the layout actually contains, so a layout lacking a button simply
 * gets no entry for it.
 */
internal fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val searchButton = view.findViewById<ImageButton>(R.id.m_appbar_search_button)
    val notificationsButton = view.findViewById<ImageButton>(R.id.m_appbar_notifications_button)
    val settingsButton = view.findViewById<ImageButton>(R.id.m_appbar_settings_button)
    val shareButton = view.findViewById<ImageButton>(R.id.m_appbar_share_button)
    val bookmarkButton = view.findViewById<ImageButton>(R.id.m_appbar_bookmark_button)
    val downloadsButton = view.findViewById<ImageButton>(R.id.m_appbar_downloads_button)
    val map = buildMap<String, ImageButton> {
        if (searchButton != null) {
            put("Search", searchButton)
        }
        if (notificationsButton != null) {
            put("Notifications", notificationsButton)
        }
        if (settingsButton != null) {
            put("Settings", settingsButton)
        }
        if (shareButton != null) {
            put("Share", shareButton)
        }
        if (bookmarkButton != null) {
            put("Bookmark", bookmarkButton)
        }
        if (downloadsButton != null) {
            put("Downloads", downloadsButton)
        }
    }
    return map
}

internal fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    // An unknown id returns null before any view lookup.
    val buttonResId = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Notifications" -> R.id.m_appbar_notifications_button
        "Settings" -> R.id.m_appbar_settings_button
        "Share" -> R.id.m_appbar_share_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Downloads" -> R.id.m_appbar_downloads_button
        else -> null
    } ?: return null
    return topBarView.findViewById(buttonResId)
}

private fun configureTopBarButtonsActions(topBarView: View, toolWithCallbacks: Map<String, () -> Unit>) {
    for ((id, tool) in toolButtonsFromView(topBarView)) {
        // The callback is looked up at click time; a button with no entry in the map ignores
        // clicks.
        tool.setOnClickListener { toolWithCallbacks[id]?.invoke() }
    }
}

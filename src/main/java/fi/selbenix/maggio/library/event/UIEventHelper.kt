/*
 * Builds analytics events for user actions in the app UI and writes each one to LibraryAnalytics
 * as soon as it is built. Every function creates an event with a fixed name, adds string
 * attributes, and, where an article is given, passes the event through
 * libraryEventWithArticleParameters before writing. The functions share no state and need no call
 * order. The one exception is the first-launch function, which keeps a flag in the given
 * SharedPreferences so that event is written only once per preference store.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences

import androidx.core.content.edit

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventKeys.EVENT_FIRST_LAUNCH as FIRST_LAUNCH
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

/**
 * Event names as written to LibraryAnalytics; changing a string changes the name under which that
 * event is recorded.
 */
private const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"
private const val DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab"
private const val SECTION_FRONT_OPEN_EVENT = "Section front: open"
private const val SECTION_MENU_OPEN = "Section menu: open"
private const val SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped"
private const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"
private const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"

private const val ATTRIBUTE_SHARING_SERVICE = "SharingService"

/**
 * The article is optional: when it is null, the event keeps only the sharing service attribute and
 * is written without article parameters.
 */
fun onArticleShared(sharingService: String, article: NewsArticle?) =
    Event.create(SHARE_SHEET_SHARE_ARTICLE_EVENT)
        .withAttribute(ATTRIBUTE_SHARING_SERVICE, sharingService)
        .let { event -> article?.let { libraryEventWithArticleParameters(event, it) } ?: event }
        .let { LibraryAnalytics.write(it) }

/**
 * Shared by the tab-navigation and section-front events, so both report the tab under the same
 * attribute name.
 */
private const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"

fun onDidNavigateToAppTab(tabIdentifier: String) =
    Event.create(DID_NAVIGATE_TO_APP_TAB)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
        .let { LibraryAnalytics.write(it) }

/**
 * Shared by the article-link and settings-link events.
 */
private const val ATTRIBUTE_URL = "URL"

fun onLinkClickedFromArticle(url: String, article: NewsArticle) =
    Event.create(ARTICLE_EXTERNAL_LINK_OPENED)
        .withAttribute(ATTRIBUTE_URL, url)
        .let { event ->
            libraryEventWithArticleParameters(event, article)
        }
        .let { LibraryAnalytics.write(it) }

private const val ATTRIBUTE_GESTURE = "Gesture"
private const val ATTRIBUTE_SECTION = "Section"

/**
 * String keys of the section's analytics JSON object are added as "section.analytics_data.*" attributes.
 */
fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, sectionName: String, analyticsJson: String?) =
    Event.create(SECTION_FRONT_OPEN_EVENT)
        .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
        .withAttribute(ATTRIBUTE_SECTION, sectionName)
        .let { event ->
            analyticsJson
                ?.let { json ->
                    @Suppress("UNCHECKED_CAST")
                    ObjectMapper()
                        .readValue(json, HashMap::class.java) as? Map<Any, Any>
                }
                ?.iterator()
                ?.asSequence()
                ?.fold(event) { currentEvent, entry ->
                    val key = entry.key
                    // Values are passed on as Jackson parsed them, so nested objects or arrays
                    // arrive as maps or lists, not strings. For example, {"edition":"north"} adds
                    // "section.analytics_data.edition" = "north".
                    val value = entry.value
                    // Non-String keys are skipped. If analyticsJson is null, or does not parse to
                    // a map, the event keeps only its gesture, tab and section attributes.
                    // Malformed JSON makes readValue throw, so no event is written.
                    if (key is String) currentEvent.withAttribute("section.analytics_data.$key", value) else currentEvent
                }
                ?: event
        }
        .let { LibraryAnalytics.write(it) }

/**
 * Section menu: open
 */
fun onSectionMenuOpen() =
    Event.create(SECTION_MENU_OPEN)
        .let { LibraryAnalytics.write(it) }


fun onSettingsExternalLinkTapped(url: String) =
    Event.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT)
        .withAttribute(ATTRIBUTE_URL, url)
        .let { LibraryAnalytics.write(it) }

fun onShareSheetOpen(article: NewsArticle) = Event.create(SHARE_SHEET_OPEN_EVENT)
    .let { event -> libraryEventWithArticleParameters(event, article) }
    .let { LibraryAnalytics.write(it) }

/**
 * Only the presence of the key is checked, not its stored value. The same FIRST_LAUNCH constant
 * serves as both the event name and the preference key.
 */
fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    if (!sharedPreferences.contains(FIRST_LAUNCH)) {
        Event.create(FIRST_LAUNCH)
            .let { LibraryAnalytics.write(it) }

        // The event is written before the flag is saved. edit with default arguments uses apply,
        // so the flag is stored asynchronously.
        sharedPreferences.edit {
            this.putBoolean(FIRST_LAUNCH, true)
        }
    }
}

/*
 * Builds the intent that starts LibraryActivity from an incoming intent. Notification extras are
 * copied over and tagged with the NOTIFICATION source. A data URI is passed to a parser built from
 * config.newsConfig.universalLinkParserJs, and its result becomes extras tagged UNIVERSAL_LINK. If
 * nothing matches and the URI's host is the app's universal-link host, a browser selector intent
 * carrying the URI is returned instead. The JvmName fixes the class name that Java callers see.
 */
@file:JvmName("LaunchIntentHandlerKt")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

const val SECTION_URL_DATA = "section-url-data"

fun intentWithExtras(context: Context, intent: Intent?, config: AppConfig?, clearTask: Boolean): Intent {
    val launchActivityIntent = Intent(context, LibraryActivity::class.java)

    // A null intent skips all copying, leaving only the class target and, if clearTask is set, the
    // task flags.
    intent?.let {
        // Each extra is copied on its own; several present extras all write the same NOTIFICATION
        // source value.
        intent.getStringExtra("publisher_item_id")?.let {
            launchActivityIntent.putExtra("publisher_item_id", it)
            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        intent.getStringExtra("external_browser_url")?.let {
            launchActivityIntent.putExtra("external_browser_url", it)
            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        intent.getStringExtra("issue-guid")?.let {
            launchActivityIntent.putExtra("issue-guid", it)
            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        intent.getStringExtra("issue-page")?.let {
            launchActivityIntent.putExtra("issue-page", it)
            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        // Link results overwrite same-named extras copied above; for example, an Edition link
        // replaces issue-guid and issue-page, and KEY_SOURCE becomes UNIVERSAL_LINK.
        intent.data?.let {
            var foundPath = false

            Log.debug("found universal link $it")

            // With no config or no parser script, foundPath stays false and only the host check
            // below decides the result.
            config?.newsConfig?.universalLinkParserJs?.let { js ->
                val parser = UniversalLinkParser(js)
                parser.parse(it.toString()).let { result ->
                    when (result) {
                        is UniversalLinkParserResult.Article -> {
                            Log.debug("Article ID found: ${result.id}")
                            launchActivityIntent.putExtra("publisher_item_id", result.id)
                            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            foundPath = true
                        }

                        is UniversalLinkParserResult.SectionFront -> {
                            launchActivityIntent.putExtra(KEY_TAB_ID, result.tabId)
                            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            foundPath = true
                        }

                        is UniversalLinkParserResult.SectionFrontUrl -> {
                            launchActivityIntent.putExtra(SECTION_URL_DATA, result)
                            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            foundPath = true
                        }

                        is UniversalLinkParserResult.Edition -> {
                            launchActivityIntent.putExtra("issue-guid", result.id)
                            // The page is stored as a string, the same form in which "issue-page"
                            // is copied above.
                            launchActivityIntent.putExtra("issue-page", result.page.toString())
                            launchActivityIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            foundPath = true
                        }

                        is UniversalLinkParserResult.None -> {
                            // go for the good old browser redirect
                        }
                    }
                }
                // The parser is invalidated after its single parse and is not kept.
                parser.invalidate()
            }

            // Any intent carrying data gets the clear-task and new-task flags, whatever clearTask
            // says.
            launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            // Example: an unmatched link on the universal-link host returns the browser selector,
            // while an unmatched link on another host falls through to the LibraryActivity intent.
            if (!foundPath && it.host == context.getString(R.string.m_universal_links_host)) {
                // The returned selector carries none of the extras or flags added to
                // launchActivityIntent.
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
                    .apply {
                        data = intent.data
                    }
            }
        }
    }

    if (clearTask) {
        // addFlags ORs the bits, so repeating flags already added above changes nothing.
        launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    return launchActivityIntent
}

const val KEY_TAB_ID = "tab-id"
const val KEY_SOURCE = "intent-source"

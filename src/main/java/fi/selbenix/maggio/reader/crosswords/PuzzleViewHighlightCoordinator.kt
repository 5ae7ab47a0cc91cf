/*
 * Decides whether to flash the puzzle view as a hint, using stored preferences. Once the
 * interaction flag is set, hints stop for good. A counter caps how many sessions get a reminder,
 * and it rises at most once per process through hintShownInSession. flash still runs on every call
 * that passes both checks.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils

class PuzzleViewHighlightCoordinator(private val view: PuzzleView, private val context: Context) {
    companion object {
        private const val key = "fi.selbenix.puzzles.user_has_interacted"
        private const val keyCount = "fi.selbenix.puzzles.num_interactive_reminders"
        private const val numberOfHighlightEdges = 10
        private var hintShownInSession = false
    }

    fun opportunityToHighlight() {
        val preferences = AndroidVersionUtils.legacyPreferences(context).also {
            if (it.getBoolean(key, false)) return
        }
        val num = preferences.getInt(keyCount, 0).also {
            // Counts 0 through 10 pass, so reminders reach eleven sessions before this returns.
            if (it > numberOfHighlightEdges) return
        }
        if (!hintShownInSession) {
            preferences.edit().run {
                putInt(keyCount, num + 1)
                apply()
            }
        }
        hintShownInSession = true
        view.flash()
    }

    fun userHasInteractedWithPuzzles() {
        AndroidVersionUtils.legacyPreferences(context).edit().run {
            putBoolean(key, true)
            apply()
        }
    }
}

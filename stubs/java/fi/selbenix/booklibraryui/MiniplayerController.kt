/*
 * Stand-in for fi.selbenix.booklibraryui.MiniplayerController and configureMiniplayerView, from the
 * maker's book library UI, a library not in this tree: the miniplayer shows while something plays
 * and takes the configured background colour.
 */
package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup

class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    class Config(
        val progressBarPosition: ProgressBarPosition,
        val backgroundColor: ColorGroup?,
        val tintColor: ColorGroup?,
        val progressColor: ColorGroup?,
        val progressBarColor: ColorGroup?,
    ) {
        enum class ProgressBarPosition {
            TOP,
            BOTTOM
        }
    }

    fun onPlaybackStateChanged(state: AudioPlayerGateway.PlaybackState) {
        binding.root.visibility =
            if (state == AudioPlayerGateway.PlaybackState.IDLE) View.GONE else View.VISIBLE
    }
}

fun configureMiniplayerView(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerController.Config) {
    config.backgroundColor?.let { binding.root.setBackgroundColor(it.colorForCurrentTheme(binding.root.context)) }
}

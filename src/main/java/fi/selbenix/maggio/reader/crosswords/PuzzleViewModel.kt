/*
 * Holds the scaled screen geometry, characters and focus highlighting for each active box of a
 * CrosswordsModel, keyed by box id. Every modelWith method changes this same instance and returns
 * it. Activating a box clears all focus, then highlights the word through it in the current
 * orientation, and only that box gets focus. Tapping the box that already has focus flips the
 * orientation first.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect
import java.util.HashMap
import kotlin.math.roundToInt

class PuzzleViewModel(private val puzzle: CrosswordsModel, private val scale: Float) {
    private val focusBoxColor = 0x80FFFF00.toInt()
    private val activeRowBoxColor = 0x80D3D3D3.toInt()
    private var orientation = CrosswordsOrientation.HORIZONTAL
    /**
     * Only active boxes get an entry; idx keeps each box's position in puzzle.boxes, which
     * wordForBox needs.
     */
    val boxViewModels = HashMap<String, PuzzleBoxViewModel>()
    val backgroundColor: Int = 0
    val rect: Rect

    init {
        puzzle.rect().let {
            rect = Rect(
                (it.left * scale).roundToInt(),
                (it.top * scale).roundToInt(),
                (it.right * scale).roundToInt(),
                (it.bottom * scale).roundToInt()
            )
        }
        createBoxViewModels()
    }

    private fun clearFocus() {
        boxViewModels.values.forEach {
            it.backgroundColor = 0x0
            it.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        puzzle.boxes.forEachIndexed { index, it ->
            if (it.active) {
                // Coordinates are scaled and rounded; with scale 1.5, a left of 11 becomes 16.5
                // and rounds to 17.
                val rect = it.rect().let {
                    Rect(
                        (it.left * scale).roundToInt(),
                        (it.top * scale).roundToInt(),
                        (it.right * scale).roundToInt(),
                        (it.bottom * scale).roundToInt()
                    )
                }
                val vm = PuzzleBoxViewModel(
                    idx = index,
                    id = it.id,
                    rect = rect,
                    backgroundColor = 0,
                    hasFocus = false,
                    char = ""
                )
                boxViewModels[it.id] = vm
            }
        }
    }

    fun fillState(): Map<String, String> {
        return boxViewModels.map {
            it.key to it.value.char
        }.toMap()
    }

    fun getActiveBoxView(): PuzzleBoxViewModel? {
        return boxViewModels.values.firstOrNull {
            it.hasFocus
        }
    }

    fun modelWithBoxActivated(boxId: String): PuzzleViewModel {
        // An unknown id leaves focus and colors unchanged.
        val box = boxViewModels[boxId] ?: return this
        clearFocus()
        // Ids without an entry are skipped; if the word does not contain the box itself, no box
        // gets focus.
        puzzle.wordForBox(box.idx, orientation).forEach { boxId ->
            boxViewModels[boxId]?.let {
                if (boxId == box.id) {
                    it.backgroundColor = focusBoxColor
                    it.hasFocus = true
                } else {
                    it.backgroundColor = activeRowBoxColor
                }
            }
        }
        return this
    }

    fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        // An unknown id goes on to modelWithBoxActivated, which returns the model unchanged.
        val box = boxViewModels[boxId] ?: return this.modelWithBoxActivated(boxId)
        if (box.hasFocus) {
            orientation = if (orientation == CrosswordsOrientation.VERTICAL)
                CrosswordsOrientation.HORIZONTAL else CrosswordsOrientation.VERTICAL
        }
        return this.modelWithBoxActivated(boxId)
    }

    /**
     * Boxes missing from state are cleared to an empty string, and keys with no box are ignored.
     */
    fun setFillState(state: Map<String, String>) {
        boxViewModels.forEach {
            val state = state[it.key] ?: ""
            it.value.char = state
        }
    }

    fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        boxViewModels[boxId]?.let { it.char = char }
        return this
    }

    fun modelWithNoFocus(): PuzzleViewModel {
        clearFocus()
        return this
    }

    fun getOrientation(): CrosswordsOrientation {
        return orientation
    }
}

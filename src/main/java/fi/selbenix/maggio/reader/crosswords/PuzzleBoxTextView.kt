/*
 * Edit field for one crossword cell that watches key events sent through its input connection. On
 * key-down, delete asks the listener to go back and tab asks it to switch orientation. Both events
 * are still passed on to normal handling.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(
    context: Context,
    private val listener: PuzzleBoxTextViewListener,
) : AppCompatEditText(context) {
    interface PuzzleBoxTextViewListener {
        fun switchOrientation()

        fun goBack()
    }

    /**
     * Only sendKeyEvent is intercepted. The listener is called first, then the event goes to the
     * wrapped connection, so the field still handles it.
     */
    inner class InputConnection(
        target: android.view.inputmethod.InputConnection,
        mutable: Boolean,
    ) : InputConnectionWrapper(target, mutable) {
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            when (event.action) {
                KeyEvent.ACTION_DOWN ->
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DEL -> {
                            listener.goBack()
                        }

                        KeyEvent.KEYCODE_TAB -> {
                            listener.switchOrientation()
                        }
                    }
            }
            return super.sendKeyEvent(event)
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        // The !! throws if the base class returns no input connection.
        return InputConnection(super.onCreateInputConnection(outAttrs)!!, true)
    }
}

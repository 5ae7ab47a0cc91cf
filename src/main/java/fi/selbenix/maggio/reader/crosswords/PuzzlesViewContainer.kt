/*
 * Sends layout changes and finger-up touches to the callbacks given at construction, without
 * consuming touches.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayoutCallback: () -> Unit,
    private val onFocusReceived: () -> Unit
) :
    ViewGroup(context) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            onFocusReceived()
        }
        // Returning false leaves the event unconsumed.
        return false
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Runs the callback only when the bounds have changed.
        if (changed) {
            onLayoutCallback()
        }
    }
}

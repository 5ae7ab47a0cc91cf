package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Marks a URL in text; clicks do nothing here, so handling must read url elsewhere.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {

    override fun onClick(widget: View) {
    }

    // Leaves the text appearance unchanged (no link colour or underline)
    override fun updateDrawState(ds: TextPaint) {
    }
}

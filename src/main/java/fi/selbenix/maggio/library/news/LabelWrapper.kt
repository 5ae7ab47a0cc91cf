package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A [FrameLayout] holding a single [TextView] label.
 */
internal class LabelWrapper(context: Context) : FrameLayout(context) {
    /**
     * The label is exposed so callers can style it directly.
     */
    val label = TextView(context)

    init {
        addView(label)
    }
}

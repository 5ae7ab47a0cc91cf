/*
 * A text view that on API 23 and later turns hyphenation off and uses balanced line breaking, so
 * wrapped lines come out closer in length; on older versions it behaves like a plain
 * AppCompatTextView.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class BalancedTextView @JvmOverloads constructor(
    context: Context,
    attri: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attri, defStyleAttr) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE

            hyphenationFrequency.also { setHyphenationFrequency(it) }

            Layout.BREAK_STRATEGY_BALANCED.also { setBreakStrategy(it) }
        }
    }
}

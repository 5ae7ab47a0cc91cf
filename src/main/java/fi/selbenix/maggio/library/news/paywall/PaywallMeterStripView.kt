/*
 * Builds a horizontal strip from a layout resource, holding a message and an underlined get-access
 * button, colored with the two colors given at construction. The message and button label are read
 * and written through properties that forward to the inner views. Button clicks go to whatever
 * listener the caller sets.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import fi.joroistenlehti.R

/**
 * The lint check is silenced because the view has only this three-argument constructor, so it can
 * be created from code but not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
    context: Context,
    @ColorInt backgroundColor: Int,
    @ColorInt textColor: Int
) : LinearLayout(context) {

    private val textView: TextView
    private val getAccessButton: Button

    init {
        inflate(context, R.layout.m_paywall_meter_strip, this)

        val stripView: LinearLayout = findViewById(R.id.m_paywall_meter_strip)
        textView = findViewById(R.id.m_paywall_meter_strip_text)
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button)
        findViewById<View>(R.id.m_paywall_meter_separator).setBackgroundColor(textColor)

        stripView.setBackgroundColor(backgroundColor)
        textView.setTextColor(textColor)
        getAccessButton.setTextColor(textColor)
        // OR-ing the flag keeps the button's existing paint flags and adds underlining.
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun setOnGetAccessClickListener(listener: View.OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }

    var text: CharSequence?
        get() = textView.text
        set(text) {
            textView.text = text
        }

    var getAccessText: CharSequence?
        get() = getAccessButton.text
        set(text) {
            getAccessButton.text = text
        }
}

/*
 * An empty FrameLayout that joins view reuse under the fixed identifier "newsitem" and has no
 * state to reset.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

class NewsItemView(context: Context) : FrameLayout(context), ReusableObject {

    override fun prepareForReuse() {
    }

    override val reuseIdentifier: String
        get() = "newsitem"
}

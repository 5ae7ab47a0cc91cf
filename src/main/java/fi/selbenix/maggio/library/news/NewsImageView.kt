/*
 * A card that fills itself with one image view, whose Picasso loads are tagged with a token that
 * can be replaced.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import fi.selbenix.maggio.library.util.PicassoHolder

internal class NewsImageView(context: Context): CardView(context) {
    val imageView = ImageView(context)
    var cancelToken = CancelToken()
        private set

    init {
        addView(imageView)
        imageView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Cancels the current token and drops the Picasso requests tagged with it. It then swaps in a
     * fresh token so later loads are unaffected, and it blocks until Picasso is available.
     */
    fun cancel() {
        cancelToken.cancel()
        val picasso = PicassoHolder.picasso.blockingGet()
        picasso.cancelTag(cancelToken)
        cancelToken = CancelToken()
    }

}

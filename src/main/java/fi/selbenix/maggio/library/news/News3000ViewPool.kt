/*
 * Recycles the view types that news layouts are built from, keeping one LIFO stack per type.
 * Callers take views with the dequeue methods, which pop a pooled view or create a new one. They
 * give a whole tree back through returnViewHierarchy, which walks containers depth first and sends
 * each leaf to the return method for its type. Every return detaches the view, but the view is
 * kept, with its visible state reset, only while its stack holds fewer than 20; otherwise it is
 * dropped. Each dequeue and return asserts it runs on the main thread.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.removeFromParent

internal class News3000ViewPool(private val context: Context) {
    private val views = mutableListOf<FrameLayout>()
    private val styleViews = mutableListOf<PlainCardView>()
    private val imageViews = mutableListOf<NewsImageView>()
    private val gradientViews = mutableListOf<GradientView>()
    private val wrappedLabels = mutableListOf<LabelWrapper>()

    /**
     * Views of any type not listed, including BannerAdView, are neither detached nor pooled here.
     */
    fun returnViewHierarchy(view: View) {
        when (view) {
            is BannerAdView -> Unit // not returned here
            is GradientView -> returnGradientView(view)
            is NewsImageView -> returnImageView(view)
            is LabelWrapper -> returnWrappedLabel(view)
            is PlainCardView -> {
                // Children are copied to a list first, because returning each one removes it from
                // this view during the loop.
                view.children.toList().forEach { subView ->
                    returnViewHierarchy(subView)
                }
                // The container is pooled after its children, so it goes back empty.
                returnStyleView(view)
            }
            is PlainFrameLayout -> {
                view.children.toList().forEach { subView ->
                    returnViewHierarchy(subView)
                }
                returnView(view)
            }
        }
    }

    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()
        // Pops the most recently returned view; its state was reset when it was returned, not
        // here.
        return if (views.isEmpty()) {
            PlainFrameLayout(context)
        } else {
            views.removeLast()
        }
    }

    fun dequeueStyleView(): PlainCardView {
        Assertions.assertMainThread()
        return if (styleViews.isEmpty()) {
            PlainCardView(context)
        } else {
            styleViews.removeLast()
        }
    }

    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()
        return if (imageViews.isEmpty()) {
            NewsImageView(context)
        } else {
            imageViews.removeLast()
        }
    }

    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()
        return if (gradientViews.isEmpty()) {
            GradientView(context)
        } else {
            gradientViews.removeLast()
        }
    }

    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()
        return if (wrappedLabels.isEmpty()) {
            LabelWrapper(context)
        } else {
            wrappedLabels.removeLast()
        }
    }

    private fun returnView(view: FrameLayout) {
        Assertions.assertMainThread()
        view.removeFromParent()
        // The view was detached above even when the stack is full, so a dropped view never stays
        // in a layout.
        if (views.count() >= MAX_VIEWS_TO_RETAIN) {
            return
        }
        view.setBackgroundColor(Color.TRANSPARENT)
        views.add(view)
    }

    private fun returnStyleView(view: PlainCardView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (styleViews.count() >= MAX_VIEWS_TO_RETAIN) {
            return
        }
        view.setCardBackgroundColor(Color.TRANSPARENT)
        view.setRadius(0.0f)
        view.borderColor = null
        view.borderWidth = null
        styleViews.add(view)
    }

    private fun returnImageView(view: NewsImageView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        // Cancelled before the size check, so a pending load stops even for a view that is
        // dropped.
        view.cancel()
        if (imageViews.count() >= MAX_VIEWS_TO_RETAIN) {
            return
        }
        view.imageView.setImageDrawable(null)
        view.imageView.setBackgroundColor(Color.TRANSPARENT)
        imageViews.add(view)
    }

    private fun returnGradientView(view: GradientView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (gradientViews.count() >= MAX_VIEWS_TO_RETAIN) {
            return
        }
        // No state is reset on gradient views before they are pooled.
        gradientViews.add(view)
    }

    private fun returnWrappedLabel(view: LabelWrapper) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (wrappedLabels.count() >= MAX_VIEWS_TO_RETAIN) {
            return
        }
        view.label.text = null
        view.setBackgroundColor(Color.TRANSPARENT)
        wrappedLabels.add(view)
    }

    companion object {
        /**
         * The cap applies to each of the five stacks separately, so the pool can hold up to 100
         * views in total.
         */
        private const val MAX_VIEWS_TO_RETAIN = 20
    }
}

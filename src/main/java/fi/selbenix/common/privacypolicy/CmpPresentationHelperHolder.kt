package fi.selbenix.common.privacypolicy

import android.view.View

/**
 * A [CmpPresentationHelper] that passes requests for view presentation or de-presentation to an
 * internal [CmpPresentationHelper] held in its [presentationHelper] property.
 */
object CmpPresentationHelperHolder : CmpPresentationHelper {

  /**
   * The concrete [CmpPresentationHelper] that presentation and de-presentation are deferred to.
   * While it is null, requests are ignored.
   */
  var presentationHelper: CmpPresentationHelper? = null

  override fun removeView(view: View) {
    presentationHelper?.removeView(view)
  }

  override fun showView(view: View) {
    presentationHelper?.showView(view)
  }
}

/*
 * Shows a list of news photos as ViewPager pages, each a zoomable PhotoView with a caption. Each
 * page's image comes through Picasso, either from a local file when one resolves or from a URL.
 * instantiateItem builds a page and calls loadImage, which in the local-file case keeps a
 * LocalFileObserver in loaders under that page's photo view. destroyItem looks the observer up by
 * the same view and stops it, so it is the only place that removes loaders entries.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.LocalFileObserver
import fi.selbenix.maggio.library.util.PicassoHolder
import uk.co.senab.photoview.PhotoView
import java.util.concurrent.Executors

public class PhotoGalleryPageAdapter(private val context: Context,
  private val isOnDemandArticle: Boolean,
  private val photoGallery: ArrayList<NewsPhoto>,
  private val tapListener: () -> Unit,
  private val captionAlpha: () -> Float,
  private val photoPathProvider: (String) -> String?) : PagerAdapter() {
  private val layoutInflater = LayoutInflater.from(context)
  private val picasso = PicassoHolder.photoGalleryPicasso
  /**
   * Keyed by the PhotoView passed to loadImage, and filled only for pages loaded from a local
   * file; a second load into the same view replaces the earlier entry without stopping it.
   */
  private val loaders = HashMap<View, LocalFileObserver>()
  /**
   * One single-thread executor is shared by every observer this adapter creates, so their
   * background work runs one task at a time.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor()
  private val mainThreadCallbackExecutor = UiThreadExecutor

  private fun loadImage(photoView: ImageView, photo: NewsPhoto) {
    // The local file is used only when the photo has a localName, the article is not on-demand,
    // and photoPathProvider resolves that name; otherwise the URL branch runs.
    if (photo.localName != null && !isOnDemandArticle && photoPathProvider(photo.localName) != null) {
      // photoPathProvider is called a second time here, so the elvis guards the case where it now
      // returns null; the page is then left without an image.
      val imagePath = photoPathProvider(photo.localName) ?: return
      picasso.success {
        // The observer loads the file into the view, and is kept in loaders under its view until
        // destroyItem stops it.
        loaders[photoView] = LocalFileObserver(imagePath, executor, mainThreadCallbackExecutor) {
          // RGB_565 stores two bytes per pixel instead of four and drops alpha, which halves
          // bitmap memory for these photos.
          it.load("file://$imagePath").config(Bitmap.Config.RGB_565).into(photoView, null)
        }
      }
    } else {
      // No observer is registered on this path, so destroyItem later finds nothing to stop for
      // this view.
      val imageUrl = ::imageUrlForPhotoGallery.invoke(context, photo)
      picasso.success {
        val requestCreator = it.load(imageUrl).config(Bitmap.Config.RGB_565)
        requestCreator.into(photoView, null)
      }
    }
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val itemView = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
    container.addView(itemView)

    val photoView = itemView.findViewById<PhotoView>(R.id.m_gallery_photo)
    val captionView = itemView.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
    val captionText = itemView.findViewById<TextView>(R.id.m_gallery_photo_caption)
    // Alpha is read once when the page is created; pages already built keep the alpha they got.
    captionView.alpha = captionAlpha()

    val photo = photoGallery[position]
    photoView.apply {
      minimumScale = 1.0f
      maximumScale = 5.0f
      mediumScale = 3.0f
      setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
        override fun onDoubleTap(e: MotionEvent): Boolean {
          // Double tap toggles around the tap point: any scale above 1 (say 4.2) returns to 1, and
          // scale 1 zooms to 3.
          if (scale > minimumScale) {
            setScale(minimumScale, e.x, e.y, true)
          } else {
            setScale(mediumScale, e.x, e.y, true)
          }
          return true
        }

        override fun onDoubleTapEvent(event: MotionEvent) = false
        // Fires only after the double-tap timeout passes without a second tap, so a double tap
        // never triggers tapListener.
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
          tapListener()
          return true
        }
      })
      loadImage(this, photo)
    }
    captionText.text = photo.caption
    return itemView
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    container.removeView(obj as View)
    // The PhotoView found here is the key loadImage used, so its observer is removed and stopped;
    // pages loaded by URL return null and stop is skipped.
    loaders.remove(obj.findViewById(R.id.m_gallery_photo))?.stop()
  }

  override fun getCount() = photoGallery.size

  /**
   * instantiateItem returns the page view itself, so identity with the view is the match.
   */
  override fun isViewFromObject(view: View, obj: Any) = view == obj
}

/**
 * Scalable photos get a FIT-mode URL sized from the display's squared maximum resolution in dp and
 * its ceiled density scale; others use photo.url as is.
 */
fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto) =
  if (photo.canScale) {
    ScaledImageUrlProvider.scaledImageUrl(
      photo.url,
      Helpers.getSquaredMaxDisplayResolutionDP(context),
      Helpers.getDisplayDpiScaleCeiled(context),
      ScaledImageUrlProvider.ScaledImageMode.FIT
    )
  } else {
    photo.url
  }

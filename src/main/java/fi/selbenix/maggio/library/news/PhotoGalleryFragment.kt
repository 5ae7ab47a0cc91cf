/*
 * Shows an article's photos as a full-screen, swipeable gallery and reports analytics events when
 * the gallery opens, when each photo is viewed and when the gallery closes. The companion factory
 * packs the photo list, start index, article id, asset directory, on-demand flag, article
 * attributes as JSON and navigation source into the arguments bundle, and onCreate reads them back
 * into fields. onCreateView builds a ViewPager whose adapter resolves photo file names against the
 * asset directory and reads the current decoration alpha. Tapping a photo toggles the toolbar and
 * captions; each page change updates the "n/total" counter, resets zoom and sends a view event
 * tagged with the swipe direction.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity

import java.io.File
import java.util.HashMap

import kotlin.math.max

import uk.co.senab.photoview.PhotoView

@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {
    private lateinit var viewPager: ViewPager
    private lateinit var titleTextView: TextView

    private lateinit var toolbar: Toolbar
    /**
     * Toggled between VISIBLE and GONE by switchFullImageMode; the adapter's alpha lambda reads
     * it, so pages built after a toggle start at alpha 1 or 0 to match.
     */
    private var decorationVisibility: Int = View.VISIBLE
    /**
     * The last selected page, compared with each newly selected position to choose the swipe
     * gesture.
     */
    private var previousIndex: Int = -1
    private var gallery: ArrayList<NewsPhoto>? = null
    private lateinit var containerArticleId: String
    /**
     * When null, the adapter's path lambda returns null for every file name.
     */
    private var assetDirPathForArticle: String? = null
    private var startIndex: Int = 0
    private var isOnDemandArticle: Boolean = false
    private var orientationControl: OrientationControlActivity? = null
    private lateinit var navigationSource: String

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If arguments are missing, gallery stays null and onCreateView returns no view.
        gallery = arguments?.getParcelableArrayList(GALLERY_KEY)
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        assetDirPathForArticle = arguments?.getString(ASSET_DIR_PATH_FOR_ARTICLE)
        isOnDemandArticle = arguments?.getBoolean(IS_ON_DEMAND_ARTICLE) ?: false
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""

        previousIndex = startIndex

        // A null state means a first creation rather than a recreation, so the open event and the
        // first view event are sent only once per gallery.
        if (savedInstanceState == null) {
            // Init press
            sendGalleryOpenEvent("tap")
            // The photo is passed explicitly because viewPager is not built yet; startIndex must
            // be below the gallery size, since only negatives are clamped, by newInstance.
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        // The listener is registered on each onCreate, recreations included.
        setupSendingGalleryCloseEvent()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Allow all orientations while the gallery is shown
        if (activity is OrientationControlActivity) {
            // All orientations are allowed while the gallery is shown; the default support is
            // restored when the gallery is closed or destroyed.
            orientationControl = activity as OrientationControlActivity
            // Orientation stays unlocked until close or onDestroy calls
            // setDefaultOrientationSupport.
            orientationControl?.enableFullOrientationSupport()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context or a gallery, no view is created.
        val context = context ?: return null
        val gallery = gallery ?: return null
        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val closeButton = view.findViewById<Button>(R.id.m_photo_gallery_close_button)
        closeButton.setText(localeContext.getString(R.string.ui_close_button))
        closeButton.setOnClickListener { close() }

        titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)
        // The counter is 1-based: startIndex 0 of 5 photos shows "1/5".
        titleTextView.setText("${startIndex + 1}/${gallery.size}")

        toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)

        viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)
        // Keeps one page on each side attached, so the pager holds at most three child views.
        viewPager.offscreenPageLimit = 1
        viewPager.setAdapter(
            PhotoGalleryPageAdapter(
                context,
                isOnDemandArticle,
                gallery,
                ::switchFullImageMode,
                { if (decorationVisibility == View.VISIBLE) 1f else 0f },
                { file -> assetDirPathForArticle?.let { File(it, file).getAbsolutePath() } }
            )
        )
        // The jump is not animated, and it happens before the listener is added, so it sends no
        // view event.
        viewPager.setCurrentItem(startIndex, false)
        previousIndex = startIndex
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                updateUI(position)
                // Going from page 2 to page 3 gives LEFT_SWIPE; going to page 1 gives RIGHT_SWIPE,
                // as does an equal position.
                val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
                previousIndex = position
                // The photo comes from viewPager.currentItem, which is already the new position
                // here.
                sendGalleryPhotoViewEvent(gesture.value)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Do nothing
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Do nothing
            }
        })

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // resetZoom is posted with a 50 ms delay instead of being called inside this callback.
        Handler(Looper.getMainLooper()).postDelayed({
            resetZoom()
        }, 50)
    }

    override fun onDestroy() {
        super.onDestroy()
        orientationControl?.setDefaultOrientationSupport()
    }

    companion object {

        /**
         * Builds the arguments bundle that onCreate reads back.
         */
        fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            startIndex: Int,
            containerArticle: NewsArticle,
            assetsDirPath: String?,
            section: String,
            navigationSource: String
        ): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            val arguments = Bundle()

            // The bundle gets its own copy of the list.
            arguments.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
            // A negative start index becomes 0; there is no upper bound.
            arguments.putInt(START_INDEX_KEY, max(0, startIndex))
            arguments.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
            arguments.putString(ASSET_DIR_PATH_FOR_ARTICLE, assetsDirPath)
            arguments.putBoolean(IS_ON_DEMAND_ARTICLE, containerArticle.isOnDemandArticle())

            val analyticsAttributes = analyticsParametersFromArticle(containerArticle).toMutableMap()
            analyticsAttributes["Section"] = section
            // String is Serializable, so the JSON text is stored directly; articleAttributes
            // parses it back with Jackson.
            arguments.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(analyticsAttributes))

            arguments.putString(NAVIGATION_SOURCE, navigationSource)

            fragment.setArguments(arguments)
            return fragment
        }

        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val ASSET_DIR_PATH_FOR_ARTICLE = "ASSET_DIR_PATH_FOR_ARTICLE"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"
        const val IS_ON_DEMAND_ARTICLE = "IS_ON_DEMAND_ARTICLE"
    }
    //endregion

    //region Analytics
    private fun articleAttributes(): Map<String, Any>? {
        // Returns null if the entry is missing or not a String; every call parses the JSON again.
        val serialized = arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String ?: return null
        val jsonMapper = ObjectMapper()
        @Suppress("UNCHECKED_CAST")
        return jsonMapper.readValue(serialized, HashMap::class.java) as? Map<String, Any>
    }

    private fun sendGalleryOpenEvent(gesture: String) {
        // The event is skipped silently when attributes or the photo are missing.
        val articleAttributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return

        onGalleryOpen(navigationSource, gesture, articleAttributes, photo)
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed { sendGalleryCloseEvent() }
    }

    private fun sendGalleryCloseEvent() {
        val articleAttributes = articleAttributes() ?: return
        val photo = currentPhoto() ?: return

        onGalleryClose(navigationSource, "tap", articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(gesture: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), gesture)
    }

    /**
     * The overload that takes a photo exists for the first event in onCreate, where currentPhoto
     * cannot read the pager.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
        if (photo == null) return

        val articleAttributes = articleAttributes() ?: return
        onGalleryPhotoView(navigationSource, gesture, articleAttributes, photo)
    }
    //endregion

    //region Behavior
    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    private fun currentPhoto(): NewsPhoto? {
        val currentIndex = viewPager.currentItem
        val galleryItems = gallery ?: return null
        // An index outside the list gives null rather than an exception.
        if ((currentIndex < 0) || (currentIndex >= galleryItems.size)) return null
        return galleryItems[currentIndex]
    }

    private fun onFragmentDismissed(callback: () -> Unit) {
        val activity = activity ?: return

        val supportFragmentManager = activity.supportFragmentManager
        // The listener fires on every back stack change; once this fragment is gone from the
        // manager, it runs the callback a single time and unregisters itself.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (!supportFragmentManager.fragments.contains(this@PhotoGalleryFragment)) {
                    callback()
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    /**
     * Each call flips between showing and hiding the decorations, fading the toolbar and the
     * visible captions over 250 ms.
     */
    private fun switchFullImageMode() {
        val count = gallery?.size ?: 0
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        val toAlpha = if (decorationVisibility == View.VISIBLE) 1.0f else 0.0f

        toolbar.clearAnimation()
        toolbar.animate().setDuration(250).alpha(toAlpha)

        // getChildAt indexes attached children, not page positions; with only a few pages
        // attached, most indices return null and are skipped.
        for (i in 0 until count) {
            val page = viewPager.getChildAt(i) ?: continue
            val captionContainer = page.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
            captionContainer.clearAnimation()
            captionContainer.animate().setDuration(250).alpha(toAlpha)
        }
    }

    private fun resetZoom() {
        val gallery = gallery ?: return

        for (i in gallery.indices) {
            // As in switchFullImageMode, only attached pages are visited; others are rebuilt by
            // the adapter.
            val photoPage = viewPager.getChildAt(i) ?: continue
            val photoView = photoPage.findViewById<PhotoView>(R.id.m_gallery_photo)
            // Only zoomed-in photos are reset, to an identity matrix.
            if (photoView.scale > 1.0f) {
                val matrix = Matrix()
                photoView.setDisplayMatrix(matrix)
            }
        }
    }

    private fun close() {
        // The presenter removes the fragment; default orientation is then restored here, and again
        // in onDestroy.
        Provider.libraryFragmentPresenter.value?.popFragment(this@PhotoGalleryFragment)

        if (orientationControl is OrientationControlActivity) {
            orientationControl?.setDefaultOrientationSupport()
        }
    }

    private fun updateUI(currentIndex: Int) {
        val galleryItems = gallery ?: return
        val count = galleryItems.size
        // Position 2 of 5 photos shows "3/5".
        titleTextView.setText("${currentIndex + 1}/$count")
        resetZoom()
    }
    //endregion
}

/*
 * Acts as a tab navigator built on a drawer layout. Its toolbar shows the current page's title,
 * and its menu button opens a drawer listing every tab. After inflation it finds its child views;
 * its owner then supplies the logo, theme, title provider and pager. Each page selection on the
 * stored pager calls showTitle. Tapping the title forwards to the tap-to-top listener, and picking
 * a list entry smooth-scrolls the pager.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.joroistenlehti.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator : DrawerLayout, TabNavigator {
    private lateinit var toolbar: View
    private lateinit var menuButton: ImageButton
    private var tabTitleProvider: TabTitleProvider? = null
    private var viewPager: ViewPager? = null
    private lateinit var tabListManager: TabListManager
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView

    private lateinit var tabsListView: RecyclerView

    /**
     * Read by setTheme to decide whether the logo gets the title color filter, so setAppLogo must
     * run before setTheme to take effect.
     */
    private var colorizeAppLogo = false
    private var appLogo: Drawable? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
 )
    
    /**
     * Index 0 shows the logo image even when appLogo is null. Other indexes need a title provider;
     * without one the views stay unchanged.
     */
    private fun showTitle(index: Int) {
        if (index == 0) {
            tabTitleImageView.visibility = VISIBLE
            tabTitleView.visibility = GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            val titleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = GONE
            tabTitleView.visibility = VISIBLE
            tabTitleView.text = titleProvider.getTitle(index)
        }
    }

    /**
     * The lateinit views are assigned here, so setTabTitleProvider, setTheme and showTitle must
     * not run before inflation finishes.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()

        // Find needed view controls
        toolbar = findViewById(R.id.m_tabs_menu_toolbar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)

        // topScrollListener is read at tap time, so a listener set later still works.
        tabTitleView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }
        tabTitleImageView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        // Configure RecyclerView
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        tabsListView.layoutManager = layoutManager
    }

    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    /**
     * Builds a new TabListManager on each call. List clicks move the pager with smooth scrolling,
     * and the menu button opens the drawer at the current page. The drawer and the starting title
     * both fall back to index 0 when no pager is stored.
     */
    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        val layoutInflater = LayoutInflater.from(context)
        tabListManager = TabListManager(tabsListView, this, tabTitleProvider, layoutInflater) {
            viewPager?.setCurrentItem(it, true)
        }

        menuButton.setOnClickListener {
            tabListManager.openDrawer(viewPager?.currentItem ?: 0)
        }

        val startTitle = viewPager?.currentItem ?: 0
        showTitle(startTitle)
    }

    /**
     * The title text and, when colorizing is on, the logo both take the selected title style's
     * color, while the menu button takes the indicator color.
     */
    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    /**
     * Adds a title-updating listener once for each distinct pager passed in.
     */
    override fun setViewPager(viewPager: ViewPager) {
        // Ignore if view pager is the same
        if (viewPager == this.viewPager) return

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Do nothing
            }

            override fun onPageSelected(position: Int) {
                showTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Do nothing
            }
        })

        // Store reference
        this.viewPager = viewPager
    }

    /**
     * Reaches only a pager already stored by setViewPager. With no pager the listener is dropped,
     * and calling this twice adds it twice.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    /**
     * Until set, taps on the title and logo do nothing.
     */
    private var topScrollListener: TapToScrollToTopListener? = null
    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }
}

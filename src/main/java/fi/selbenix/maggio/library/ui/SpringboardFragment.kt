/*
 * Shows a grid with one representative catalog entry per springboard tab, optionally split into
 * accessible and inaccessible groups, plus an optional editorial-picks footer. newInstance stores
 * the configuration in the arguments bundle. onCreate reads it back and builds the adapter and a
 * MultiProductLoader over every tab's product tags. onCreateView sets up the grid, footer and span
 * lookup and starts a refresh; loaded entries then arrive in onIssuesLoaded, which picks one entry
 * per tab, groups them and hands them to the adapter. Clicks and editorial picks go to the host
 * activity through SpringboardCallbacks, which onAttach requires and onDetach clears.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.SpringboardConfig.Grouping
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

private const val KEY_CONFIG = "config"
private const val KEY_POSITION = "position"
private const val KEY_PRODUCTS = "products"
private const val KEY_EDITORIAL_PICKS = "editorial_picks"
private const val KEY_PRODUCT_ACCESS_GROUP_DISPLAY = "product_access_group_display"

class SpringboardFragment : Fragment(), TabConfigEquality, IssueLoader.IssueLoaderListener, ScrollableFragment {

    private var _position: Int = 0
    private var springboardCallbacks: SpringboardCallbacks? = null
    private var editorialPicksProvider: EditorialPicksProvider? = null
    private lateinit var issuesLoader: MultiProductLoader
    private lateinit var adapter: SpringboardAdapter
    private lateinit var gridView: RecyclerView
    private lateinit var springboardConfig: SpringboardConfig
    private lateinit var springboardTabs: Array<SpringboardTab>
    private lateinit var layoutManager: GridLayoutManager
    private var editorialPicksConfiguration: EditorialPicksConfiguration? = null
    private var editorialPicksGroupView: EditorialPicksGroupView? = null
    private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null
    /**
     * The last list handed to the adapter, replaced after each load.
     */
    private var issues: List<CatalogEntry>? = null

    private val issueAccessProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()

    /**
     * Flattens every tab's tags, in tab order, into one array for the loader. Tags repeated across
     * tabs are kept.
     */
    private fun allProductTagsFromSpringboardTabs(tabs: Array<SpringboardTab>): Array<String> {
        val productTags = arrayListOf<String>()
        for (tab in tabs) {
            productTags.addAll(tab.productTags.asIterable())
        }

        return productTags.toTypedArray()
    }

    /**
     * Maps the device-size resource string to a configured column count. Any other value yields
     * null, which selects dynamic columns in onCreateView and no fixed cover width in the adapter.
     */
    private val fixedColumnCountForCurrentOrientation: Int?
        get() {
            return when (resources.getString(R.string.device_size)) {
                "large_landscape" -> springboardConfig.columnsLargeLandscape
                "large_portrait" -> springboardConfig.columnsLargePortrait
                "compact" -> springboardConfig.columnsCompactPortrait
                else -> null
            }
        }

    /**
     * Builds the adapter's two groups. Under ACCESS grouping, only entries whose access is
     * HAS_ACCESS go to the first group, and every other access value goes to the second. Otherwise
     * all entries land in the first group with an empty name and the second group is null, so the
     * adapter draws no headers.
     */
    private fun groupedIssues(issues: List<CatalogEntry>): GroupedIssues {
        var nonAccessibleIssuesGroupName = ""
        val accessibleIssues = ArrayList<CatalogEntry>()
        val inaccessibleIssues = ArrayList<CatalogEntry>()

        if (springboardConfig.getGrouping() == Grouping.ACCESS) {
            for (issue in issues) {
                val issueAccess = issueAccessProvider.accessToIssue(issue)
                if (issueAccess == IssueAccess.HAS_ACCESS) {
                    accessibleIssues.add(issue)
                } else {
                    inaccessibleIssues.add(issue)
                }
            }
        } else {
            accessibleIssues.addAll(issues)
        }

        // An empty group becomes null rather than an empty group. With zero accessible and two
        // inaccessible entries, the adapter therefore gets (null, group) and draws the two entries
        // without headers.
        val accessibleSection = if (accessibleIssues.isNotEmpty()) {
            val name = if (springboardConfig.getGrouping() != Grouping.ACCESS) {
                ""
            } else {
                productAccessGroupDisplay?.accessibleGroupName ?: ""
            }
            CatalogEntryGroup(name, accessibleIssues)
        } else {
            null
        }

        // The inaccessible group name is set only under ACCESS grouping, the only case in which
        // that list can be filled.
        if (inaccessibleIssues.isNotEmpty()) {
            if (springboardConfig.getGrouping() == Grouping.ACCESS) {
                nonAccessibleIssuesGroupName = productAccessGroupDisplay?.inaccessibleGroupName ?: ""
            }
        }

        val nonAccessibleSection = if (inaccessibleIssues.isNotEmpty()) {
            CatalogEntryGroup(nonAccessibleIssuesGroupName, inaccessibleIssues)
        } else {
            null
        }
        return GroupedIssues(accessibleSection, nonAccessibleSection)
    }

    @VisibleForTesting
    internal fun onIssueClick(issue: CatalogEntry) {
        val tag = issue.productTag

        // Reports the identifier of the first tab listing the entry's product tag, not the entry's
        // own id. `first` throws NoSuchElementException if no tab lists the tag.
        val springboardIdentifier = springboardTabs.first { it.productTags.contains(tag) }.identifier
        springboardCallbacks?.onSpringboardIssueSelected(springboardIdentifier)
    }

    /**
     * @param tabConfiguration The tab configuration to compare to this fragment's configuration.
     * @returns `true` if [tabConfiguration] has not changed from the configuration represented by this fragment.
     * `false` if it has changed and this tab should be recreated with [newInstance] with the new configuration.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Collects the tab identifiers in tab order and compares them with the new configuration's
        // product tags. A configuration with a null springboardConfig never matches.
        val tagsEqual = ArrayList<String>(springboardTabs.size)
        for (tab in springboardTabs) {
            tagsEqual.add(tab.identifier)
        }
        return tabConfiguration.springboardConfig?.productTags == tagsEqual
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attach fails at once if the host activity cannot receive selections.
        if (activity !is SpringboardCallbacks) {
            throw IllegalStateException("$this.activity does not implement ${SpringboardCallbacks::class}")
        }
        springboardCallbacks = activity as SpringboardCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These keys are the literal strings written by newInstance and must stay in step with
        // them. A missing config or products entry makes the casts throw.
        requireArguments().let { bundle ->
            springboardConfig = bundle.getSerializable("config") as SpringboardConfig
            springboardTabs = (bundle.getSerializable("products") as SpringboardTabsInfo).productTags
            _position = bundle.getInt("position")
            editorialPicksConfiguration = bundle.getParcelable("editorial_picks")
            productAccessGroupDisplay = bundle.getParcelable("product_access_group_display")

            val editorialPicksUrl = editorialPicksConfiguration?.url
            // The editorial picks provider exists only when a URL is configured. When it is
            // absent, the later editorial steps are skipped through null checks.
            if (editorialPicksUrl != null) {
                editorialPicksProvider = EditorialPicksProvider(editorialPicksUrl, AppdataNetworkingHolder.appdataNetworking)
            }
        }

        // The column count is read once here, so the adapter's cover width reflects the resources
        // present at creation.
        adapter = SpringboardAdapter(requireContext(), springboardConfig.getIssueTitle(), fixedColumnCountForCurrentOrientation) { issue -> onIssueClick(issue) }

        // The loader exists before any view does and reports back through onIssuesLoaded once
        // refresh is called.
        issuesLoader = MultiProductLoader(allProductTagsFromSpringboardTabs(springboardTabs))
        issuesLoader.setListener(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false)
                ?: return null

        if (editorialPicksProvider != null) {
            // Shows the provider's last group at once, if there is one, before
            // updateEditorialPicksGroup loads again.
            editorialPicksGroupView = inflater.inflate(R.layout.m_editorial_picks_group, container, false) as EditorialPicksGroupView
            editorialPicksProvider?.lastEditorialPicksGroup?.let { group ->
                editorialPicksGroupView?.setEditorialPickGroup(group)
            }

            editorialPicksGroupView?.clickItemListener = { item -> onEditorialClick(item) }
        }
        // The footer is set even when null, so without a provider the grid has no footer row.
        adapter.setFooter(editorialPicksGroupView)

        val context = requireContext()

        gridView = view.findViewById(R.id.m_springboard_grid)
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = adapter

        val columnCount = fixedColumnCountForCurrentOrientation
        // A configured column count gives a fixed grid. Otherwise DynamicColumnsGridLayoutManager
        // is used, and onIssuesLoaded sets its maximum column width.
        layoutManager = if (columnCount != null) {
            GridLayoutManager(context, columnCount)
        } else {
            DynamicColumnsGridLayoutManager(context)
        }
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View types 2 and 0 span the whole row
                val viewType = adapter.getItemViewType(position)
                // 2 and 0 are the values of SPRINGBOARD_FOOTER and
                // SPRINGBOARD_ITEM_VIEW_TYPE_HEADER, so renumbering those constants requires
                // changing these literals.
                val fullWidth = viewType == 2 || adapter.getItemViewType(position) == 0

                // With 3 spans, a header or the footer takes all 3 and each issue cell takes 1.
                return if (fullWidth) layoutManager.spanCount else 1
            }
        }

        gridView.layoutManager = layoutManager

        // Loading starts as soon as the view exists. onResume refreshes again and also reloads the
        // editorial picks.
        issuesLoader.refresh()
        updateEditorialPicksGroup()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        springboardCallbacks = null
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        // Results that arrive after the fragment is detached are dropped.
        val context = this.context ?: return

        val manager = layoutManager
        if (manager is DynamicColumnsGridLayoutManager) {
            // The column width is derived from the full loaded list, before it is cut down to one
            // entry per tab.
            manager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(context, issues))
        }

        // Keeps at most one entry per tab, in tab order: the first loaded entry whose product tag
        // the tab lists. Tabs with no match are left out, and an entry can appear twice if two
        // tabs share a tag.
        val springboardIssues = ArrayList<CatalogEntry>()
        for (tab in springboardTabs) {
            val tabIssue = issues.firstOrNull { tab.productTags.contains(it.productTag) }
            if (tabIssue != null) {
                springboardIssues.add(tabIssue)
            }
        }

        val groupedIssues = groupedIssues(springboardIssues)
        adapter.setIssuesSections(groupedIssues.firstGroup, groupedIssues.secondGroup)
        this.issues = springboardIssues
    }

    override fun onPause() {
        super.onPause()
        // Loading is paused while the fragment is not resumed; onResume resumes it before
        // refreshing.
        issuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        issuesLoader.resume()
        issuesLoader.refresh()
        updateEditorialPicksGroup()
    }

    @VisibleForTesting
    internal fun onEditorialClick(item: EditorialPick) {
        springboardCallbacks?.onSpringboardEditorialPickSelected(item)
    }

    private fun updateEditorialPicksGroup() {
        // With no provider nothing runs, and the footer stays as set in onCreateView. A null or
        // empty group removes the footer row; otherwise the view is updated and set again as the
        // footer.
        editorialPicksProvider?.load { group ->
            if (group != null && !group.items.isEmpty()) {
                editorialPicksGroupView?.setEditorialPickGroup(group)
                adapter.setFooter(editorialPicksGroupView)
            } else {
                adapter.setFooter(null)
            }
        }
    }

    /**
     * The position of the tab in the Products tab host this fragment occupies.
     */
    override fun getPosition(): Int {
        return _position
    }

    /**
     * Request this fragment's visible area to be scrolled to the top.
     */
    override fun resetScroll() {
        // Requires onCreateView to have run, since gridView is lateinit.
        UIUtils.scrollRecyclerViewToTop(gridView)
    }

    companion object {

        /**
         * Creates a new instance of this fragment.
         *
         * @param config the configuration to use
         * @param products the tabs to include in the springboard
         * @param position the position of the tab in the parent tab host this fragment occupies
         * @param productAccessGroupDisplay configuration for how to display locked/unlocked product groups
         * @return a new [SpringboardFragment]
         */
        @JvmStatic
        fun newInstance(config: SpringboardConfig,
                        products: Array<SpringboardTab>,
                        position: Int,
                        editorialPicksConfiguration: EditorialPicksConfiguration?,
                        productAccessGroupDisplay: ProductAccessGroupDisplay?): SpringboardFragment {
            // The tabs are wrapped in SpringboardTabsInfo so the array is stored as one
            // Serializable value.
            val args = Bundle()
            args.putSerializable("config", config)
            args.putSerializable("products", SpringboardTabsInfo(products))
            args.putInt("position", position)
            args.putParcelable("editorial_picks", editorialPicksConfiguration)
            args.putParcelable("product_access_group_display", productAccessGroupDisplay)

            val fragment = SpringboardFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

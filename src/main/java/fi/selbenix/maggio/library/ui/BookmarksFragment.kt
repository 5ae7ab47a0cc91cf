/*
 * Shows the signed-in user's bookmarks in a grid under a full-width header, and lets the user open
 * a bookmark or pick bookmarks to delete. onCreate gets the shared bookmarks provider and the user
 * profile, which onCreateView and loadBookmarks depend on. onCreateView builds the adapter, grid
 * and delete toolbar, shows the provider's last list and starts a reload. The toolbar callbacks
 * drive delete mode: taps then toggle entries in selectedPositions, the adapter reads them through
 * isSelected, and onDeleteButton removes them through the provider. Outside delete mode, a tap is
 * passed to the host activity's IssueCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

/**
 * Upper bound for a grid column width in dp; onCreateView converts it to pixels before passing it
 * to the layout manager.
 */
private const val MAX_COLUMN_WIDTH_DP = 200f

class BookmarksFragment :
    Fragment(), DeleteItemsToolbar.Listener, BookmarksAdapter.SelectionDelegate,
    ScrollableFragment {
    private var inDeleteMode = false
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private var bookmarks: List<Bookmark>? = null
    private lateinit var userProfile: UserProfile
    private var bookmarksProvider: BookmarksProvider? = null
    private lateinit var bookmarksAdapter: BookmarksAdapter

    private lateinit var deleteItemsToolbar: DeleteItemsToolbar

    /**
     * Positions chosen for deletion, looked up in bookmarks; cleared after a delete and whenever
     * delete mode starts or ends.
     */
    private var selectedPositions: HashSet<Int> = hashSetOf()

    private lateinit var gridView: RecyclerView
    private lateinit var emptyText: TextView

    /**
     * Assigned only when the host context implements IssueCallbacks; if it does not, tapping a
     * bookmark outside delete mode reads it uninitialized and throws.
     */
    private lateinit var issueCallback: IssueCallbacks

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is IssueCallbacks -> issueCallback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing provider is only logged; every provider call below is null-safe, so the
        // fragment then just shows the empty message.
        val provider = BookmarksProviderHolder.bookmarksProvider()
        if (provider != null) {
            bookmarksProvider = provider
        } else {
            Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
        }

        // loadBookmarks needs this from onCreateView on, so a null profile stops creation with an
        // exception.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.m_fragment_bookmarks, container, false) ?: return null
        val header: View = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false)
        val headerTxt = header.findViewById<TextView>(R.id.m_group_separator_text)
        headerTxt.text = localeContext.getString(R.string.ui_tab_title_bookmarks)
        bookmarksAdapter = BookmarksAdapter(requireContext(), header, this::onBookmarkClicked, this)

        gridView = layout.findViewById(R.id.m_grid)
        gridView.addItemDecoration(SingleProductGridMarginDecoration(requireContext()))
        gridView.adapter = bookmarksAdapter

        emptyText = layout.findViewById(android.R.id.empty)
        emptyText.text = localeContext.getString(R.string.ui_bookmarks_empty_msg)

        layoutManager = DynamicColumnsGridLayoutManager(requireContext())
        layoutManager.setMaxColumnWidth(Helpers.convertDpToPixels(requireContext(), MAX_COLUMN_WIDTH_DP).toInt())
        // Position 0 takes every column so the header spans the row, and every other item takes
        // one column; with 3 columns, position 0 spans 3 and positions 1 and up span 1 each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == 0) {
                    return layoutManager.getSpanCount()
                }
                return 1
            }
        }

        gridView.layoutManager = layoutManager

        // loadBookmarks starts a reload whose callback replaces the adapter contents; the
        // provider's last known list is shown directly below.
        loadBookmarks()
        bookmarks = bookmarksProvider?.getLastBookmarks()
        bookmarksAdapter.setBookmarks(bookmarks)
        updateNoBookmarksMessage(bookmarks)

        deleteItemsToolbar = DeleteItemsToolbar(layout.findViewById(R.id.m_delete_items_toolbar),
            layout.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            layout.findViewById(R.id.m_toolbar_delete_items_edit_active),
            localeContext.getString(R.string.ui_delete_bookmarks), this)
        // Select-all is not used for bookmarks, and onSelectButton does nothing.
        deleteItemsToolbar.setSelectAllEnabled(false)

        return layout
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads only when the page becomes visible while resumed, by which time the views from
        // onCreateView exist.
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    private fun loadBookmarks() {
        // Signed-out users get an empty list and the empty message without the provider being
        // asked.
        if (userProfile.isAuthenticated) {
            bookmarksProvider?.load { loadedBookmarks ->
                bookmarks = loadedBookmarks
                bookmarksAdapter.setBookmarks(loadedBookmarks)
                updateNoBookmarksMessage(bookmarks)
            }
        } else {
            bookmarks = null
            bookmarksAdapter.setBookmarks(null)
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun deleteSelectedItems() {
        // Selected positions are resolved against this snapshot, which callbacks that reload the
        // list do not replace.
        val bookmarks = bookmarks ?: return

        for (position in selectedPositions) {
            val bookmark = bookmarks[position]
            // One removal request per selected bookmark; each success triggers a full reload, so
            // deleting N bookmarks can cause up to N reloads.
            bookmarksProvider?.removeBookmark(
                bookmark.pageNumber,
                bookmark.issueUuid
            ) { successful ->
                if (successful) {
                    loadBookmarks()
                    updateViews()
                } else {
                    Toast.makeText(
                        context,
                        resources.getString(R.string.ui_error_removing_bookmark),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Update view as quickly as possible.
        bookmarksAdapter.setBookmarks(bookmarksProvider?.getLastBookmarks())
        // Cleared right after the requests are sent, so this call and later callbacks tell the
        // toolbar that nothing is selected.
        selectedPositions.clear()
        updateViews()
    }

    private fun onBookmarkClicked(bookmark: Bookmark, position: Int) {
        // In delete mode a tap toggles the position, so tapping position 3 twice leaves it
        // unselected; otherwise the bookmark's issue and page go to the host.
        if (inDeleteMode) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
            } else {
                selectedPositions.add(position)
            }
            updateViews()
        } else {
            issueCallback.onBookmarkSelected(bookmark.issueUuid, bookmark.pageNumber)
        }
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {
        if (bookmarks == null || bookmarks.isEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    private fun updateViews() {
        // Tells the toolbar whether anything is selected, then redraws every item so the adapter
        // asks isSelected again.
        deleteItemsToolbar.update(!selectedPositions.isEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }

    // region DeleteItemsToolbar.Listener

    override fun onSelectButton() {
        // Irrelevant for bookmarks.
    }

    override fun onDeleteButton() {
        deleteSelectedItems()
    }

    override fun onDone() {
        inDeleteMode = false
        selectedPositions.clear()
        updateViews()
    }

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // Drops positions left from an earlier delete session so they are not deleted by mistake.
        selectedPositions.clear()
    }

    // endregion

    // region BookmarksAdapter.SelectionDelegate

    override fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    // endregion BookmarksAdapter.SelectionDelegate

    // region ScrollableFragment

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(gridView)
    }

    override fun viewContainsItems(): Boolean {
        return bookmarksAdapter.itemCount > 0
    }

    // endregion ScrollableFragment

    companion object {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            // The arguments bundle stays empty; the fragment reads no arguments.
            val args = Bundle()
            val fragment = BookmarksFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Feeds a RecyclerView with a fixed header view at position 0 followed by one cover-thumbnail item
 * per bookmark. Adapter positions are shifted by one, so position p shows bookmarks[p - 1], and
 * both the click callback and the SelectionDelegate receive that list index, not the adapter
 * position. setBookmarks swaps the whole list and redraws every item.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.joroistenlehti.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark

private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1
/**
 * Minimum size passed to ImageLoading when working out the largest thumbnail size for each cover.
 */
internal val minimumPlaceholderImageSize = IntSize(200, 144)

class BookmarksAdapter(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (Bookmark, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var bookmarks: List<Bookmark>? = null

    override fun getItemCount(): Int {
        val bookmarks = this.bookmarks
        // A null or empty list gives zero items, hiding the header too; otherwise one extra item
        // holds the header, so 3 bookmarks give 4 items.
        if (bookmarks.isNullOrEmpty()) {
            return 0
        }
        return bookmarks.size + 1
    }

    override fun onBindViewHolder(rawViewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the header, which is used as given and needs no binding.
        if (position > 0) {
            val viewHolder = rawViewHolder as IssueViewHolder
            val bookmarkList = bookmarks
            bookmarkList?.let { list ->
                val bookmark = list[position - 1]
                bookmark?.let {
                    val imageView = viewHolder.imageView
                    val maximumThumbnailSize = ImageLoading.maximumSizeForCoverThumbnail(
                            imageView.context,
                            minimumPlaceholderImageSize
                    )
                    // The thumbnail URL asks for a cropped image at the computed maximum size.
                    val url = ScaledImageUrlProvider.scaledImageUrl(
                            it.thumbnailUrl.toString(),
                            maximumThumbnailSize,
                            1,
                            ScaledImageUrlProvider.ScaledImageMode.CROP
                    )

                    ImageLoading.loadImageWithPlaceholders(
                            imageView.resources,
                            url,
                            maximumThumbnailSize,
                            imageView
                    )

                    viewHolder.setTitle(it.description)
                    // Without a delegate every item is shown unselected.
                    viewHolder.setSelected(selectionDelegate?.isSelected(position - 1) ?: false)

                    // The listener is set again on each bind so a recycled view reports its
                    // current bookmark and index.
                    viewHolder.itemView.setOnClickListener {
                        onClickListener(bookmark, position - 1)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            // The same headerView instance backs the header holder, which works because only
            // position 0 uses it.
            ITEM_VIEW_TYPE_HEADER -> ViewHolder(headerView)
            else -> {
                val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
                IssueViewHolder(view, false)
            }
        }
    }

    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        // Redraws everything, since the item count and all bookmark indexes may change.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ITEM_VIEW_TYPE_HEADER
            else -> ITEM_VIEW_TYPE_ISSUE
        }
    }

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

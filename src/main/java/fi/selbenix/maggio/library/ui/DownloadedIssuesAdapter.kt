/*
 * Feeds a RecyclerView with a fixed header view at position 0 followed by one cover-thumbnail cell
 * per catalog entry. setIssues replaces the list and rebinds everything. getItemCount,
 * getItemViewType and onBindViewHolder share an offset of one, so adapter position p shows entry p
 * - 1. Binding scales the cover URL to the thumbnail size, starts the image load, and asks the
 * optional SelectionDelegate whether the entry is selected.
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
import fi.selbenix.editions.internal.catalog.CatalogEntry

private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1

class DownloadedIssuesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (View, CatalogEntry, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val inflater = LayoutInflater.from(context)

    /**
     * A null list and an empty list both give zero items, so the header is hidden too.
     */
    private var issues: List<CatalogEntry>? = null

    override fun getItemCount(): Int {
        var itemCount = 0

        issues?.let {
            if (!it.isEmpty()) {
                // For example, three entries give four items: the header at 0 and the entries at 1
                // to 3.
                itemCount += it.size + 1  // +1 for the header
            }
        }

        return itemCount
    }

    /**
     * The type depends only on position, so every position except 0 is treated as an issue cell.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ITEM_VIEW_TYPE_HEADER
        } else {
            return ITEM_VIEW_TYPE_ISSUE
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 holds the header view that was passed in, so nothing is bound there.
        if (position > 0) {
            when (getItemViewType(position)) {
                ITEM_VIEW_TYPE_ISSUE -> {
                    val viewHolder = viewHolder as IssueViewHolder
                    // Adapter position 3 maps to entry index 2. This entry index, not the adapter
                    // position, is what the selection delegate and click listener receive.
                    val issueIndex = position - 1
                    val issue = issues?.get(issueIndex) ?: return

                    val imageView = viewHolder.imageView
                    // A missing cover size is passed to the thumbnail sizing as 0 by 0.
                    val maximumSize = ImageLoading.maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))
                    var scaledImageUrl = issue.coverImageUrl?.let {
                        ScaledImageUrlProvider.scaledImageUrl(
                            it,
                            maximumSize,
                            1,
                            ScaledImageUrlProvider.ScaledImageMode.STRETCH
                        )
                    }
                    // Without a cover URL no load starts, so a recycled image view keeps whatever
                    // it showed before.
                    scaledImageUrl?.let { url ->
                        ImageLoading.loadImageWithPlaceholders(
                            imageView.resources,
                            url,
                            maximumSize,
                            imageView
                        )
                    }

                    viewHolder.setTitle(issue.name)

                    viewHolder.issueId = issue.uuid

                    // Without a delegate, every cell is shown unselected.
                    viewHolder.setSelected(selectionDelegate?.isSelected(issueIndex) ?: false)

                    // The listener is reattached on every bind so that it captures the entry now
                    // bound to this recycled view.
                    viewHolder.itemView.setOnClickListener { onClickListener(viewHolder.itemView, issue, issueIndex) }
                }
            }
        }
    }

    /**
     * The header holder always wraps the same headerView instance, while every issue cell inflates
     * a new grid item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> {
                viewHolder = ViewHolder(this.headerView)
            }
            else -> {
                val view = this.inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
                viewHolder = IssueViewHolder(view, false)
            }
        }

        return viewHolder
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        this.notifyDataSetChanged()
    }
}

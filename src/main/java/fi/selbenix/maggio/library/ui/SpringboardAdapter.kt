/*
 * Feeds a RecyclerView grid of catalog entries split into up to two groups, with optional
 * separator headers and an optional footer view. The fragment passes in both groups through
 * setIssuesSections and the footer through setFooter, and each call redraws the whole list.
 * Positions run as header 0, first-group entries, second header, second-group entries, then the
 * footer. Headers appear only when both groups are set, and the footer is always the last
 * position. getItemCount, getItemViewType, issueAt and textForHeaderAt all derive from that same
 * layout, so a change to it must be made in all four together.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.joroistenlehti.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.SpringboardConfig

/**
 * SpringboardFragment's span lookup compares view types against the literals 0 and 2, so
 * renumbering the header or footer value breaks full-row spans there.
 */
private const val ITEM_VIEW_TYPE_ISSUE = 1
const val SPRINGBOARD_ITEM_VIEW_TYPE_HEADER = 0
const val SPRINGBOARD_FOOTER = 2

internal class SpringboardAdapter(
    context: Context,
    private val issueTitle: SpringboardConfig.IssueTitle,
    columnCount: Int?,
    private val onClickListener: (CatalogEntry) -> Unit,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Per-column cover width when a fixed column count is given: display width divided by columns,
     * so 1080 px over 3 columns gives 360, with integer division dropping any remainder. Null
     * means onBindViewHolder computes the cover limit without a column width.
     */
    private val fixedColumnCountMaxCoverWidth: Int? =
        columnCount?.let { ImageLoading.displaySize(context).width / it }
    /**
     * The two groups set by setIssuesSections. Either may be null, and a null group adds no rows
     * and no header.
     */
    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null
    /**
     * When non-null, one extra row at the very end holds this view. It is supplied by setFooter,
     * not inflated by the adapter.
     */
    private var footerView: View? = null

    /**
     * With both groups, 3 accessible and 2 inaccessible entries plus a footer give 3 + 2 + 2
     * headers + 1 = 8 rows. With one group there are no headers, so 3 entries plus a footer give
     * 4. A group whose issues list is null counts as zero entries.
     */
    override fun getItemCount(): Int {
        val footerAdjust = if (footerView != null) 1 else 0
        issuesWithAccess.let { issuesWithAccess ->
            issuesWithNoAccess.let { issuesWithNoAccess ->
                if (issuesWithAccess != null && issuesWithNoAccess != null) {
                    // Both groups exist so the length is the count of issues
                    // plus two headers
                    return (issuesWithAccess.issues?.size ?: 0) + (issuesWithNoAccess.issues?.size ?: 0) + 2 + footerAdjust
                } else if (issuesWithAccess != null) {
                    return (issuesWithAccess.issues?.size ?: 0) + footerAdjust
                } else {
                    return (issuesWithNoAccess?.issues?.size ?: 0) + footerAdjust
                }
            }
        }
    }

    /**
     * The footer check runs first so the last row is never treated as an issue. In the 8-row
     * example, position 7 is the footer, positions 0 and 4 (3 accessible + 1) are headers, and the
     * rest are issues.
     */
    override fun getItemViewType(position: Int): Int {
        if (footerView != null) {
            val lastPos = itemCount - 1
            if (position == lastPos) {
                return SPRINGBOARD_FOOTER
            }
        }
        issuesWithAccess.let { issuesWithAccess ->
            issuesWithNoAccess.let { issuesWithNoAccess ->
                if (issuesWithAccess != null && issuesWithNoAccess != null) {
                    if (position == 0) {
                        return SPRINGBOARD_ITEM_VIEW_TYPE_HEADER
                    } else if (position == (issuesWithAccess.issues?.size ?: 0) + 1) {
                        return SPRINGBOARD_ITEM_VIEW_TYPE_HEADER
                    }
                }
            }
        }

        return ITEM_VIEW_TYPE_ISSUE
    }

    /**
     * Maps an adapter position to an entry and expects a position that is neither a header nor the
     * footer. With only one group the position is the list index directly, because there are no
     * headers.
     */
    private fun issueAt(i: Int): CatalogEntry? {
        issuesWithAccess.let { issuesWithAccess ->
            issuesWithNoAccess.let { issuesWithNoAccess ->
                if (issuesWithAccess == null) {
                    return issuesWithNoAccess?.issues?.get(i)
                } else if (issuesWithNoAccess == null) {
                    return issuesWithAccess.issues?.get(i)
                } else {
                    // Positions 1 through the first group's size map to index position - 1,
                    // skipping header 0. Later positions skip both headers and the first group: in
                    // the 3 + 2 example, position 5 gives 5 - 1 - 3 - 1 = 0, the first
                    // inaccessible entry.
                    if (i <= (issuesWithAccess.issues?.size ?: 0) + 1) {
                        return issuesWithAccess.issues?.get(i - 1)
                    } else {
                        return issuesWithNoAccess.issues?.get(i - 1 - (issuesWithAccess.issues?.size ?: 0) - 1)
                    }
                }
            }
        }
    }

    /**
     * Header position 0 takes the first group's title and any other header position takes the
     * second group's. A null title shows as empty text.
     */
    private fun textForHeaderAt(i: Int): String {
        issuesWithAccess.let { issuesWithAccess ->
            issuesWithNoAccess.let { issuesWithNoAccess ->
                if (issuesWithAccess == null || issuesWithNoAccess == null) {
                    // getItemViewType only yields headers when both groups exist, so this branch
                    // logs and returns empty text instead of throwing.
                    Log.error("Headers are only display when there are issues with and without access")
                    return ""
                } else if (i == 0) {
                    return issuesWithAccess.title ?: ""
                } else {
                    return issuesWithNoAccess.title ?: ""
                }
            }
        }
    }

    /**
     * Header and issue views are inflated fresh for each holder, but the footer holder wraps the
     * single view given to setFooter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            // Throws if the footer type is requested while no footer view is set. getItemViewType
            // only returns this type while footerView is non-null.
            SPRINGBOARD_FOOTER -> footerView.let { footer ->
                if (footer == null) throw IllegalStateException("footer view is null")

                viewHolder = ViewHolder(footer)
            }
            SPRINGBOARD_ITEM_VIEW_TYPE_HEADER -> {
                val headerView =
                    inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
                viewHolder = ViewHolder(headerView)
            }
            else -> {
                val view = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false)
                // The holder is told whether titles are configured as NONE.
                val showsNoAccessTitle = issueTitle == SpringboardConfig.IssueTitle.NONE
                viewHolder = IssueViewHolder(view, showsNoAccessTitle)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is recomputed from the position, so the branch follows the current group
        // layout.
        val viewType = getItemViewType(position)
        when (viewType) {
            SPRINGBOARD_FOOTER -> {
                // Do nothing
            }
            SPRINGBOARD_ITEM_VIEW_TYPE_HEADER -> {
                val headerText =
                    holder.itemView.findViewById<TextView>(R.id.m_group_separator_text)
                headerText.text = textForHeaderAt(position)
            }
            else -> {
                if (holder !is IssueViewHolder) {
                    return
                }
                // Binding stops here if no entry is found, for example when a group's issues list
                // is null.
                val issue = issueAt(position) ?: return
                val vh = holder
                val imageView = vh.imageView
                val context = imageView.context
                // An unknown cover size falls back to 0 x 0, and the fixed-column width is passed
                // only when a column count was configured. The resulting maxWidth drives both the
                // scaled URL and the image load.
                val maxWidth = if (fixedColumnCountMaxCoverWidth != null) {
                    ImageLoading.maximumSizeForCoverThumbnail(
                        context,
                        issue.coverImageSize ?: IntSize(0, 0), fixedColumnCountMaxCoverWidth
                    )
                } else {
                    ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
                }
                val coverImageUrl = issue.coverImageUrl
                // No image request is made when the entry has no cover URL.
                if (coverImageUrl != null) {
                    val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                        coverImageUrl, maxWidth, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                    ImageLoading.loadImageWithPlaceholders(imageView.resources, scaledImageUrl, maxWidth, imageView)
                }
                vh.setTitle(
                    when (issueTitle) {
                        SpringboardConfig.IssueTitle.PRODUCT -> issue.productName
                        SpringboardConfig.IssueTitle.TITLE -> issue.name
                        SpringboardConfig.IssueTitle.NONE -> ""
                    }
                )
                vh.issueId = issue.uuid

                // The listener is reassigned on every bind, so a recycled holder always reports
                // the entry currently bound to it.
                vh.itemView.setOnClickListener { _ ->
                    onClickListener(issue)
                }
            }
        }
    }

    /**
     * This will delete existing data and invoke [notifyDataSetChanged] to redraw the view with new
     * data.
     */
    fun setIssuesSections(issuesWithAccess: CatalogEntryGroup?, issuesWithNoAccess: CatalogEntryGroup?) {
        this.issuesWithAccess = issuesWithAccess
        this.issuesWithNoAccess = issuesWithNoAccess
        // A full refresh; no per-item change notifications are computed.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Set a footer view which is appended to the bottom of the scroll view.
     */
    fun setFooter(footer: View?) {
        /**
         * Adding or removing the footer changes the item count by one, hence the full refresh.
         */
        footerView = footer
        notifyDataSetChanged()
    }
}

/*
 * Feeds a RecyclerView grid of catalog entries, with an optional shared latest-issue container at
 * position 0 and an optional footer view as the last row. Callers push data through setIssues and
 * setFooter, and each call rebinds the whole list. getItemViewType checks for the footer first,
 * then the header, then a plain issue, and onCreateViewHolder and onBindViewHolder branch on that
 * type. The header row shows issues[0] in the latest-issue view, while each other issue row loads
 * a scaled cover thumbnail and sends clicks with its entry to the supplied callback.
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
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

/**
 * Header and issue view type ids; together with FOOTER (2) the three values must stay distinct.
 */
private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1

internal class IssuesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val latestIssueViewContainer: LatestIssueViewContainer?,
    private val hideInfoArea: Boolean = false,
    private val onClickListener: (View, CatalogEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Null until setIssues is called, and counted as zero items.
     */
    private var issues: List<CatalogEntry>? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * When non-null, one extra row follows the issues.
     */
    private var footerView: View? = null

    /**
     * Example: 5 issues plus a footer gives 6 rows, with the footer at position 5.
     */
    override fun getItemCount(): Int =
        (issues?.size ?: 0) + (footerView?.let { 1 } ?: 0)

    override fun getItemViewType(position: Int): Int = when {
        // The footer test runs first, so with a footer and no issues, position 0 is the footer
        // even when a latest-issue container exists.
        footerView != null && position == itemCount - 1 -> FOOTER
        isLatestIssueView(position) -> ITEM_VIEW_TYPE_HEADER
        else -> ITEM_VIEW_TYPE_ISSUE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        FOOTER -> {
            ViewHolder(footerView ?: throw IllegalStateException("footer view is null"))
        }

        ITEM_VIEW_TYPE_HEADER -> {
            // RecyclerView cannot attach a view that already has a parent, so the single shared
            // container is first removed from wherever it was last placed.
            IssueViewHolder(latestIssueViewContainer!!.apply {
                (this.parent as ViewGroup?)?.removeView(this)
            }, hideInfoArea)
        }

        else -> {
            IssueViewHolder(inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false), hideInfoArea)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == FOOTER) {
            // nothing
        } else if (viewHolder is IssueViewHolder) {
            // The position indexes issues directly, which works because the header is issues[0]
            // and the footer comes after the last issue; only a null list is skipped here.
            issues?.get(position)?.let { entry ->
                if (isLatestIssueView(position)) {
                    (viewHolder.itemView as LatestIssueViewContainer).latestIssueView.setIssue(entry)
                    viewHolder.issueId = entry.uuid
                } else {
                    viewHolder.apply {
                        imageView.apply {
                            // A missing cover size falls back to 0×0 before the thumbnail bound is
                            // computed.
                            val size = ImageLoading.maximumSizeForCoverThumbnail(context, entry.coverImageSize ?: IntSize(0, 0))
                            // Without a cover URL, no image load is started for this row.
                            entry.coverImageUrl?.let {
                                val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(it, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                                ImageLoading.loadImageWithPlaceholders(resources, scaledImageUrl, size, this)
                            }
                        }
                        setTitle(entry.name)
                        issueId = entry.uuid
                    }
                    // The listener is set again on every bind, so it captures the entry now at
                    // this position; the header row gets no listener here.
                    viewHolder.itemView.setOnClickListener {
                        onClickListener(viewHolder.itemView, entry)
                    }
                }
            }
        }
    }

    fun setFooter(footerView: View?) {
        this.footerView = footerView
        notifyDataSetChanged()
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    fun isLatestIssueView(position: Int): Boolean {
        // The header exists only at position 0, and only when a container was supplied.
        return latestIssueViewContainer != null && position == 0
    }

}

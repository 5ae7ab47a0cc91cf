/*
 * Binds one issue cell in a RecyclerView and switches its views between an idle state, an
 * indeterminate spinner and a download-progress overlay. Assigning a different non-null issueId
 * resets the views, so a recycled holder drops the previous issue's state. start and waiting show
 * the spinner, updateDownloadingProgress shows the overlay sized from the image view, and done
 * returns the cell to idle. The selection overlay and info area are optional in the layout.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import java.util.Locale
import java.util.UUID

class IssueViewHolder @JvmOverloads constructor(
    issueView: View,
    hideInfoArea: Boolean = false,
) : RecyclerView.ViewHolder(issueView) {
    var issueId: UUID? = null
        set(value) {
            // Setting null or the same id keeps whatever progress or selection state is currently
            // shown.
            if (value != null && value != field) {
                reset()
            }
            field = value
        }

    private val titleView: TextView = issueView.findViewById(R.id.m_name)
    val imageView: ImageView = issueView.findViewById(R.id.m_image)
    private val loadingProgressView: FrameLayout = issueView.findViewById(R.id.m_issue_loading_progress)
    private val progressBar: ProgressBar = issueView.findViewById(R.id.m_progress)
    private val progressTitle: TextView = issueView.findViewById(R.id.m_progress_text)
    /**
     * These two views are nullable because the layout may lack them; setSelected and init then do
     * nothing.
     */
    private val selectedOverlay: View? = issueView.findViewById(R.id.m_selected_issue_overlay)
    private val infoArea: View? = issueView.findViewById(R.id.m_info_area)

    init {
        if (hideInfoArea) {
            infoArea?.visibility = View.GONE
        }
    }

    private fun reset() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        progressTitle.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the spinner's layout space reserved.
        progressBar.visibility = View.INVISIBLE
        setSelected(false)
    }

    private fun showIndeterminateProgressBar() {
        loadingProgressView.visibility = View.GONE
        // The title stays invisible but keeps its space while the spinner runs.
        titleView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressTitle.visibility = View.GONE
    }

    private fun updateDownloadProgress(percentage: Int, text: String?) {
        loadingProgressView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        progressTitle.visibility = View.VISIBLE
        updateProgressView(percentage, text)
    }

    private fun updateProgressView(percentage: Int, text: String?) {
        // A negative percentage leaves the overlay and label unchanged.
        if (percentage < 0) {
            return
        }
        val lp = loadingProgressView.layoutParams
        // The overlay covers the part not yet downloaded: an image 400 px wide at 25 % gives 400 -
        // 100 = 300 px.
        val progressViewWidth = imageView.width - (imageView.width * (percentage.toFloat() / 100)).toInt()
        // When the computed width matches the current one, neither the layout params nor the label
        // are touched.
        if (progressViewWidth == lp.width) {
            return
        }
        lp.width = progressViewWidth
        // The height is matched to the image so the overlay spans it top to bottom.
        lp.height = imageView.height
        loadingProgressView.layoutParams = lp
        // For example, 42 and "MB" give "42% MB"; a null text is printed as "null".
        progressTitle.text = String.format(Locale.US, "%d%% %s", percentage, text)
    }

    fun setSelected(selected: Boolean) {
        val overlay = selectedOverlay ?: return

        overlay.visibility = if (selected) View.VISIBLE else View.GONE
    }

    fun done() {
        reset()
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun start() {
        showIndeterminateProgressBar()
    }

    fun updateDownloadingProgress(percentage: Int, text: String?) {
        updateDownloadProgress(percentage, text)
    }

    /**
     * Shows the same indeterminate state as start.
     */
    fun waiting() {
        showIndeterminateProgressBar()
    }
}

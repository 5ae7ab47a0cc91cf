/*
 * Adapter that lists one row per tab title from the provider and reports taps by position.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import android.view.View

class TabListAdapter(
    private val tabTitleProvider: TabTitleProvider,
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (index: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TabEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel: TextView = view.findViewById(R.id.m_tab_entry_title_label)
    }

    /**
     * The click listener is set on every holder, not only on TabEntryViewHolder, and it captures
     * the bound position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TabEntryViewHolder) {
            holder.titleLabel.text = tabTitleProvider.getTitle(position)
        }
        // Configure specific view
        holder.itemView.setOnClickListener {
            onClickListener(position)
        }
    }

    override fun getItemCount() = tabTitleProvider.count

    /**
     * Each entry's id equals its tab index.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cellView = layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
        return TabEntryViewHolder(cellView)
    }

}

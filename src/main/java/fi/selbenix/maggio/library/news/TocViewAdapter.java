/*
 * Feeds the table-of-contents list. Each TocViewEntry becomes a recycled row that shows its title
 * and an optional page number. Top-level entries are bold, and deeper ones use a light font and
 * are shifted right by a fixed step per level. setTocEntries replaces the list and refreshes the
 * view; until it is called the list is null and the adapter reports no rows.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fi.joroistenlehti.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

/* package */ class TocViewAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;

    /**
     * One indentation step: 20 dp in pixels, truncated to int and computed once from the
     * inflater's context.
     */
    private final int mIndentationWidth;

    private List<TocViewEntry> mTocEntries;

    static public class TocEntryViewHolder {
        public TextView titleLabel;
        public TextView pageNumberLabel;

        private TocEntryViewHolder() {
        }
    }

    public TocViewAdapter(@NonNull LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        mIndentationWidth = (int) Helpers.convertDpToPixels(layoutInflater.getContext(), 20.0f);
    }

    @Override
    public int getCount() {
        if (mTocEntries != null) {
            return mTocEntries.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mTocEntries != null) {
            return mTocEntries.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocEntryViewHolder viewHolder;
        // A new row caches its two labels in its tag, so a recycled row skips findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false);

            viewHolder = new TocEntryViewHolder();
            viewHolder.titleLabel = convertView.findViewById(R.id.m_toc_entry_title_label);
            viewHolder.pageNumberLabel = convertView.findViewById(R.id.m_toc_entry_page_number_label);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TocEntryViewHolder) convertView.getTag();
        }

        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry entry = mTocEntries.get(position);

        viewHolder.titleLabel.setText(entry.getTitle());
        // The params object is changed in place, and the cast requires the title label's parent to
        // be a LinearLayout.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.titleLabel.getLayoutParams();

        // Both branches set the typeface and the margin, because a recycled row keeps the previous
        // entry's styling. A level 2 entry gets a left margin of two steps, 40 dp.
        if (entry.getIndentationLevel() == 0) {
            viewHolder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            layoutParams.leftMargin = 0;
        } else {
            Typeface typefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
            viewHolder.titleLabel.setTypeface(typefaceLight);
            layoutParams.leftMargin = entry.getIndentationLevel() * mIndentationWidth;
        }

        if (entry.getPageNumber() != null) {
            viewHolder.pageNumberLabel.setText(Integer.toString(entry.getPageNumber()));
        } else {
            // Clears any page number left over from a recycled row.
            viewHolder.pageNumberLabel.setText(null);
        }

        return convertView;
    }

    /**
     * Stores the caller's list itself, not a copy, and then asks the list to redraw.
     */
    public void setTocEntries(List<TocViewEntry> entries) {
        this.mTocEntries = entries;
        notifyDataSetChanged();
    }
}

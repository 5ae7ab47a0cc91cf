/*
 * Turns a list of Article objects into rows of a table of contents list, using one row layout per
 * entry. Recycled rows keep their label lookups in a holder stored in the view's tag.
 * setTocArticles swaps the list and tells the list view to redraw. getCount treats a null list as
 * empty, while getView requires a list to be set. Each row hides its kicker, author and
 * description labels when that text is empty, and shows the article's display page number.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;

import java.util.List;
import java.util.Locale;

class TocViewAdapter extends BaseAdapter {
    /**
     * Keeps the label views of one row so that a recycled row does not repeat the findViewById
     * lookups; setViews must run before populate, or the labels are still null.
     */
    public static class TocEntryViewHolder {
        public TextView authorLabel;
        public TextView descriptionLabel;
        public TextView kickerLabel;
        public TextView pageNumberLabel;
        public TextView titleLabel;

        private TocEntryViewHolder() {
        }

        public void populate(@NonNull Article tocItem) {
            // Visibility is set in both branches because a recycled row may still be hidden from
            // the article it showed before.
            if (tocItem.getKicker().isEmpty()) {
                kickerLabel.setVisibility(View.GONE);
            } else {
                kickerLabel.setVisibility(View.VISIBLE);
            }
            if (tocItem.getAuthor().isEmpty()) {
                authorLabel.setVisibility(View.GONE);
            } else {
                authorLabel.setVisibility(View.VISIBLE);
            }
            if (tocItem.getShortDescription().isEmpty()) {
                descriptionLabel.setVisibility(View.GONE);
            } else {
                descriptionLabel.setVisibility(View.VISIBLE);
            }
            // Locale.US keeps the upper-casing the same whatever the device locale, so letters
            // such as i are not mapped by local rules.
            kickerLabel.setText(tocItem.getKicker().toUpperCase(Locale.US));
            titleLabel.setText(tocItem.getTitle());
            // Shows the display page index, while TocViewManager matches pages against
            // getIndexOfFirstPage.
            pageNumberLabel.setText(String.valueOf(tocItem.getIndexOfFirstPageForDisplay()));
            authorLabel.setText(tocItem.getAuthor());
            descriptionLabel.setText(tocItem.getShortDescription());
        }

        public void setViews(@NonNull View entry) {
            kickerLabel = entry.findViewById(R.id.maggioTocEntryKickerLabel);
            titleLabel = entry.findViewById(R.id.maggioTocEntryTitleLabel);
            pageNumberLabel = entry.findViewById(R.id.maggioTocEntryPageNumberLabel);
            authorLabel = entry.findViewById(R.id.maggioTocEntryAuthorLabel);
            descriptionLabel = entry.findViewById(R.id.maggioTocEntryDescriptionLabel);
        }
    }

    @NonNull
    private final LayoutInflater mLayoutInflater;
    @Nullable
    private List<Article> mTocEntries;

    public TocViewAdapter(@NonNull LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return mTocEntries != null ? mTocEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an article when setTocArticles changes
        // the list.
        return position;
    }

    @NonNull
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View entryView;
        // On the recycled path this fresh holder is replaced by the one stored in the row's tag.
        TocEntryViewHolder holder = new TocEntryViewHolder();

        if (convertView == null) {
            entryView = mLayoutInflater.inflate(R.layout.maggio_toc_entry, parent, false);
            holder.setViews(entryView);
            // Storing the holder in the tag lets a later call that gets this row back as
            // convertView recover its labels.
            entryView.setTag(holder);
        } else {
            entryView = convertView;
            holder = (TocEntryViewHolder) entryView.getTag();
        }

        // The list view only asks for rows while getCount is above zero, and that needs a non-null
        // list.
        Assertions.assertTrue(mTocEntries != null);

        holder.populate(mTocEntries.get(position));
        return entryView;
    }

    public void setTocArticles(@Nullable List<Article> entries) {
        mTocEntries = entries;
        // Passing null empties the list, because getCount then returns 0.
        notifyDataSetChanged();
    }
}

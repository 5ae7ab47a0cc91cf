package fi.selbenix.maggio.library.news;

import androidx.annotation.NonNull;

/**
 * Holds one row of the table of contents: a title, a nesting level where 0 marks a top-level
 * entry, and a page number that is null when the entry has no page to open.
 */
public class TocViewEntry {
    private final String mTitle;
    private final int mIndentationLevel;
    private final Integer mPageNumber; // may be null

    /**
     * The values are stored as given, with no checks.
     */
    public TocViewEntry(String title, int indentationLevel, Integer pageNumber) {
        mTitle = title;
        mIndentationLevel = indentationLevel;
        mPageNumber = pageNumber;
    }

    @NonNull
    @Override
    public String toString() {
        return "TocViewEntry{" +
                "title='" + mTitle + '\'' +
                ", indentationLevel=" + mIndentationLevel +
                ", pageNumber=" + mPageNumber +
                '}';
    }

    public int getIndentationLevel() {
        return mIndentationLevel;
    }

    public Integer getPageNumber() {
        return mPageNumber;
    }

    public String getTitle() {
        return mTitle;
    }
}

/*
 * Runs the drawer that holds the table of contents list. It fills the list through the adapter,
 * opens with the current article selected, and reports the first page of a tapped article to the
 * listener, then closes. It registers itself as the drawer listener: the drawer is locked closed
 * while shut and unlocked while open, so a swipe can close it but not open it, and only openDrawer
 * opens it.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {
    @NonNull
    private final DrawerLayout  mDrawerLayout;
    @NonNull
    private final TocViewAdapter mTocViewAdapter;
    @NonNull
    private final ListView mTocView;

    public interface Listener {
        void onTocItemClicked(Page tocItem);
    }

    public TocViewManager(@NonNull ListView tocView,
                          @NonNull DrawerLayout drawerLayout,
                          @NonNull Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener((parent, view, position, id) -> {
            // getItem is non-null here because a click can only land on an existing row of a set
            // list.
            listener.onTocItemClicked(((Article) mTocViewAdapter.getItem(position)).getFirstPage());
            closeDrawer();
        });

        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        // Starts locked closed, because no drawer-opened event has happened yet.
        setAllowSwipe(false);
    }

    private void setAllowSwipe(boolean allow) {
        if (allow) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public void openDrawer(int pageIndex) {
        // The shifted index is compared against getIndexOfFirstPage, so the incoming index is one
        // lower than that scale. The loop runs from the last entry back and selects the last
        // article whose first page is at or before it. Example: first pages 1, 5 and 9 with
        // pageIndex 6 give 7; 9 fails, 5 passes, so row 1 is selected. With no match, the
        // selection is left unchanged.
        pageIndex++;

        int targetSelectionIndex;
        for (targetSelectionIndex = mTocViewAdapter.getCount() - 1; targetSelectionIndex >= 0; targetSelectionIndex--) {
            if (pageIndex >= ((Article) mTocViewAdapter.getItem(targetSelectionIndex)).getIndexOfFirstPage()) {
                mTocView.setSelection(targetSelectionIndex);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    /**
     * The drawer is only worth opening when the adapter holds at least one entry.
     */
    public boolean canDrawerOpen() {
        return mTocViewAdapter.getCount() > 0;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void setTocList(@NonNull List<Article> articleList) {
        mTocViewAdapter.setTocArticles(articleList);
    }
}

/*
 * Connects a ListView of TocViewEntry items to the DrawerLayout that holds it. The constructor
 * installs the adapter and click handler and locks the drawer closed. setTocList fills the list,
 * and openDrawer moves to the entry for the current page before opening. A tapped entry passes its
 * page number to the Listener if it has one, and the drawer closes either way. Once this object is
 * added as the drawer's listener, its callbacks unlock swiping while the drawer is open and lock
 * it again when it closes.
 */
package fi.selbenix.maggio.library.news;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

class TocViewManager implements DrawerLayout.DrawerListener {
    private final ListView mTocView;
    private final DrawerLayout mDrawerLayout;

    private final TocViewAdapter mTocViewAdapter;

    public interface Listener {
        void onTocItemClicked(int pageNumber);
    }

    public TocViewManager(ListView tocView, DrawerLayout drawer, final Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));

        this.mTocView = tocView;
        tocView.setAdapter(mTocViewAdapter);
        tocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TocViewEntry tocViewEntry = (TocViewEntry) mTocViewAdapter.getItem(position);
                // Entries without a page number have no page to navigate to.
                final Integer pageNumber = tocViewEntry.getPageNumber();
                if (pageNumber != null) {
                    listener.onTocItemClicked(pageNumber);
                }

                closeDrawer();
            }
        });

        this.mDrawerLayout = drawer;
        // While locked closed, the user cannot swipe the drawer open, but openDrawer can still
        // open it from code.
        setAllowSwipe(false);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public void openDrawer(int pageIndex) {
        /* Highlight the current page in the TOC view. */
        pageIndex += 1;
        // Scans from the last entry back and selects the first one whose page number is at or
        // below the current page. With entries for pages 1, 3 and 7 and pageIndex 4, the page is
        // 5: 7 is skipped and the entry for page 3 is selected. If no entry qualifies, the
        // selection stays as it was.
        for (int tocIndex = mTocViewAdapter.getCount() - 1; tocIndex >= 0; tocIndex--) {
            final TocViewEntry tocViewEntry = (TocViewEntry) mTocViewAdapter.getItem(tocIndex);
            if ((tocViewEntry.getPageNumber() != null) && (pageIndex >= tocViewEntry.getPageNumber())) {
                mTocView.setSelection(tocIndex);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void setAllowSwipe(boolean isAllowed) {
        if (isAllowed) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * False while the list is empty or has never been set.
     */
    public boolean canDrawerOpen() {
        return mTocViewAdapter.getCount() > 0;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void setTocList(List<TocViewEntry> tocList) {
        mTocViewAdapter.setTocEntries(tocList);
    }
}

package fi.selbenix.maggio.reader.view;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * The adapter of a {@link ViewPager}: pages of variable pixel widths, a separate list of scroll
 * stops, and one fragment per page. Fragment handling (adding, removing and saving the state of
 * page fragments) is done by androidx's FragmentStatePagerAdapter, with the pager as the
 * container.
 */
public abstract class FragmentStatePagerAdapter {

    private final androidx.fragment.app.FragmentStatePagerAdapter mFragmentAdapter;
    /**
     * Indexed by page position, with null where no fragment is live. Its size is one past the
     * highest position ever instantiated, not the number of fragments.
     */
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private ViewPager mPager;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the primary item is resumed; other live
        // pages stay started.
        mFragmentAdapter = new androidx.fragment.app.FragmentStatePagerAdapter(fragmentManager,
                androidx.fragment.app.FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return FragmentStatePagerAdapter.this.getItem(position);
            }

            @Override
            public int getCount() {
                // The androidx count is the page count, not the stop count.
                return getPageCount();
            }
        };
    }

    /** Creates the fragment of a page. */
    public abstract Fragment getItem(int position);

    /** The number of pages. */
    public abstract int getPageCount();

    /** The width of a page in pixels. */
    public abstract int getPageWidth(int position);

    /** The number of scroll stops. */
    public abstract int getPageStopCount();

    /** The scroll offset of a stop in pixels, from the start of the first page. */
    public abstract int getPageStopPointOffset(int stopIndex);

    /** Told when the pager's size has changed. */
    public abstract void onSizeChanged(ViewPager pager, int width, int height);

    /** Told when a scroll has settled on a stop. */
    public abstract void onScrollingFinished(ViewPager pager, int newStopIndex);

    void setPager(ViewPager pager) {
        mPager = pager;
    }

    /** The fragment of a page that exists now, or null. */
    public Fragment getFragment(int position) {
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    /** One more than the highest page index that has had a fragment. */
    public int getFragmentCount() {
        return mFragments.size();
    }

    Object instantiateItem(ViewGroup container, int position) {
        // The list is padded with nulls up to the position, so indices keep matching positions.
        Fragment fragment = (Fragment) mFragmentAdapter.instantiateItem(container, position);
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        // The slot is nulled instead of removed, so later indices still match their positions.
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        mFragmentAdapter.destroyItem(container, position, object);
    }

    void startUpdate(ViewGroup container) {
        mFragmentAdapter.startUpdate(container);
    }

    void setPrimaryItem(ViewGroup container, int position, Object object) {
        mFragmentAdapter.setPrimaryItem(container, position, object);
    }

    void finishUpdate(ViewGroup container) {
        mFragmentAdapter.finishUpdate(container);
    }

    /** The stops have changed: the pager scrolls to its current stop again. */
    public void notifyScrollStopsChanged() {
        // Does nothing while no pager is attached, for example after setAdapter has swapped the
        // adapter out.
        if (mPager != null) {
            mPager.scrollStopsChanged();
        }
    }

    /** Page widths have changed: the pager lays its pages out again. */
    public void notifyPageWidthsChanged() {
        if (mPager != null) {
            mPager.pageWidthsChanged();
        }
    }

    /** The width of one page has changed. */
    public void notifyPageWidthChanged(int position) {
        notifyPageWidthsChanged();
    }
}

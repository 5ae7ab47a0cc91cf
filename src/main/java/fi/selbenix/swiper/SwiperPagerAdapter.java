/*
 * Adapts a Swiper.DataSource to a ViewPager and turns the pager's primary-item changes into appear
 * and disappear calls on a Swiper.Delegate. Each instantiated page is wrapped in an Item holding
 * its view and page index, and the live items are tracked. That tracking lets insertPage,
 * removePage and reloadData shift or invalidate the indexes before notifyDataSetChanged. The pager
 * then asks getItemPosition and moves or destroys pages to match. mCurrentPageIndex holds the last
 * primary position and decides which page gets the disappear and appear calls.
 */
package fi.selbenix.swiper;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;

import java.util.HashSet;
import java.util.Set;

public class SwiperPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {

	private final Swiper.DataSource mDataSource;
	private final Swiper.Delegate mDelegate;

	private final Set<Item> mItems = new HashSet<>();
	/**
	 * -1 until the pager first sets a primary item, so no disappear call goes out for a page that
	 * never appeared.
	 */
	private int mCurrentPageIndex = -1;
	/**
	 * True only around notifyDataSetChanged in insertPage and removePage, so setPrimaryItem calls
	 * caused by index shifts fire no callbacks.
	 */
	private boolean mIsInsertingOrRemovingPages = false;

	public static class Item {
		public View view;

		/*
		 * `index` corresponds to the data source's `pageIndex`, or POSITION_NONE when the
		 * item is to be removed.
		 */
		public int index;

		private Item() {}

		@Override public String toString() {
			return "Item{" +
						   "view=" + view +
						   ", index=" + index +
						   '}';
		}
	}

	public SwiperPagerAdapter(final Swiper.DataSource dataSource, final Swiper.Delegate delegate) {
		super();
		mDataSource = dataSource;
		mDelegate = delegate;
		mDataSource.setListener(this);
	}

	/* state management */

	@Override
	public Object instantiateItem(final ViewGroup container, final int pageIndex) {
		final View view = mDataSource.getContentForPage(pageIndex, container.getContext());
		container.addView(view);
		final Item item = new Item();
		item.view = view;
		item.index = pageIndex;
		// Tracked so that later insert, remove and reload calls can renumber pages already
		// created.
		mItems.add(item);
		Log.debug("instantiateItem: " + item);
		return item;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int pageIndex, final Object object) {
		if (object instanceof Item) {
			final Item item = (Item) object;
			container.removeView(item.view);
			Log.debug("destroyItem: " + item);
			// The data source gets the pager's position argument, not item.index; the item is then
			// dropped from tracking.
			mDataSource.onDidRemovePage(item.view, pageIndex);
			mItems.remove(item);
		}
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		if (!(object instanceof Item)) {
			throw new IllegalStateException();
		}
		final Item item = (Item) object;
		Log.verbose("view = " + view + ", item = " + item);
		// An item marked POSITION_NONE no longer claims its view, so a page being removed is not
		// matched.
		return (view == item.view) && (item.index != POSITION_NONE);
	}

	@Override
	public int getCount() {
		Log.verbose("");
		return mDataSource.getPageCount();
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int pageIndex, final Object object) {
		final int oldPageIndex = mCurrentPageIndex;
		// Updated even during inserts and removes, so it follows the shifted position without
		// emitting callbacks.
		mCurrentPageIndex = pageIndex;
		Log.debug("setPrimaryItem: " + pageIndex);
		if (!mIsInsertingOrRemovingPages && (oldPageIndex != pageIndex)) {
			if (oldPageIndex >= 0) {
				postOnPageDidDisappear(oldPageIndex);
			}
			postOnPageDidAppear(pageIndex);
		}
	}

	@Override
	public int getItemPosition(final Object object) {
		if (!(object instanceof Item)) {
			throw new IllegalStateException();
		}
		final Item item = (Item) object;
		Log.debug("object: " + item);
		// POSITION_NONE makes the pager destroy the page, and a changed number makes it move the
		// page.
		return item.index;
	}

	/*
	 * We re-use viewpager for modifying pages as a whole dataset. So invalidate the whole
	 * item set and notify adapter of dataset changed.
	 */
	public void reloadData() {
		// Marking every item POSITION_NONE makes the pager destroy and recreate all pages; the
		// current index gets a disappear call and then an appear call.
		for (final Item item : mItems) {
			item.index = POSITION_NONE;
		}
		if (mCurrentPageIndex >= 0) {
			postOnPageDidDisappear(mCurrentPageIndex);
		}
		notifyDataSetChanged();//PagerAdapter will get rid of all delivered objects
		if (mCurrentPageIndex >= 0) {
			postOnPageDidAppear(mCurrentPageIndex);
		}
	}

	public void insertPage(final int pageIndex) {
		for (final Item item : mItems) {
			Log.debug("insertPage before: " + item);
			// Pages at or after the insertion point move one right; inserting at 2 turns items 2
			// and 3 into 3 and 4.
			if (item.index >= pageIndex) {
				item.index++;
			}
			Log.debug("insertPage after: " + item);
		}
		mIsInsertingOrRemovingPages = true;
		notifyDataSetChanged();
		mIsInsertingOrRemovingPages = false;
	}

	public void removePage(final int pageIndex) {
		for (final Item item : mItems) {
			Log.debug("removePage before: " + item);
			// The removed page is marked for destruction and later pages shift left; removing 2
			// from items 1, 2 and 3 leaves 1, none and 2.
			if (item.index == pageIndex) {
				item.index = POSITION_NONE;
			} else if (item.index > pageIndex) {
				item.index--;
			}
			Log.debug("removePage after: " + item);
		}
		// When the current page itself is removed, its position now holds the following page, so
		// that index gets a disappear call and then an appear call.
		final boolean willRemoveCurrentPage = (pageIndex == mCurrentPageIndex);
		mIsInsertingOrRemovingPages = true;
		if (willRemoveCurrentPage) {
			postOnPageDidDisappear(mCurrentPageIndex);
		}
		notifyDataSetChanged();
		if (willRemoveCurrentPage) {
			postOnPageDidAppear(mCurrentPageIndex);
		}
		mIsInsertingOrRemovingPages = false;
	}

	private void postOnPageDidDisappear(final int pageIndex) {
		mDelegate.onPageDidDisappear(pageIndex);
	}

	private void postOnPageDidAppear(final int pageIndex) {
		// No appear call when the data source has no pages.
		if (getCount() > 0) {
			mDelegate.onPageDidAppear(pageIndex);
		}
	}

	/* listen for events from data source */

	@Override
	public void onDataChanged() {
		notifyDataSetChanged();
	}

	/* ViewPager.OnPageChangeListener */

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// positionOffset is the fraction of the way from page position to position + 1, so it is
		// passed as the pan ratio between those two pages.
		mDelegate.onPan(positionOffset, position, position + 1);
	}

	@Override
	public void onPageSelected(final int pageIndex) {
		// do nothing, we manually check this when mPagerAdapter.setPrimaryItem is called
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}
}

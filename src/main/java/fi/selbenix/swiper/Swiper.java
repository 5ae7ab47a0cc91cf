package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Pages that are swiped through one at a time. Pages come from a DataSource; the Delegate hears
 * which page appears and disappears and how far a swipe has gone.
 */
public interface Swiper {
	int getPageCount();

	/**
	 * @return the index of the page in view, or -1 when there are no pages
	 */
	int getCurrentPageIndex();

	/**
	 * animated chooses between a swipe to the page and an instant jump.
	 */
	void setCurrentPageIndex(int pageIndex, boolean animated);

	void insertPage(int pageIndex);

	void removePage(int pageIndex);

	void reloadData();

	interface DataSource {
		int getPageCount();

		View getContentForPage(int pageIndex, Context context);

		/**
		 * Gives the data source the view of a removed page, along with the index that page had.
		 */
		void onDidRemovePage(View view, int pageIndex);

		/**
		 * The listener registered here is the one the data source calls through onDataChanged.
		 */
		void setListener(Listener listener);

		/**
		 * Told when the data source's pages have changed.
		 */
		interface Listener {
			void onDataChanged();
		}
	}

	interface Delegate {
		void onPageDidAppear(int pageIndex);

		void onPageDidDisappear(int pageIndex);

		/**
		 * @param panRatio how far the swipe has gone from the left page to the right one, 0 to 1
		 */
		void onPan(float panRatio, int leftPageIndex, int rightPageIndex);
	}
}

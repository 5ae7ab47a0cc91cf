package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * Gives a tab navigator the number of tabs and each tab's title, view and group.
 */
public interface TabTitleProvider {
    /**
     * How many tabs there are; the other methods take a tab position.
     */
    int getCount();

    String getTitle(int position);

    View getTitleView(int position);

    TabGroup getTabGroup(int position);
}

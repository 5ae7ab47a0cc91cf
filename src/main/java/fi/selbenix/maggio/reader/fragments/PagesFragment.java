/*
 * Shows one issue as a paged reader. onCreate resolves the issue from the presentation identifier
 * argument and chooses a start page from a stored per-issue index. onCreateView builds the pager
 * and its adapter once and hands them that page. While no adapter exists, mPendingCurrentPage
 * holds the page to show, so getCurrentPage and setCurrentPage work before the view is built. The
 * lifecycle callbacks forward orientation, appear, stop and destroy events to the adapter, and
 * onPause stores the current page index under the issue guid.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

public class PagesFragment extends Fragment {

    public static final int NAVIGATION_BAR_THICKNESS = 60;
    /**
     * Argument key for the crosswords flag; onCreateView reads it back and passes it to the
     * adapter.
     */
    public static final String ENABLE_CROSSWORDS = "enable_crosswords";

    /**
     * Implemented by the host and set through setGridButtonListener; it is called when the grid
     * button in this fragment's layout is tapped.
     */
    public interface GridButtonListener {
        void onShowGridToc(View view);
    }

    private View mRootView;

    private PagesPagerAdapter mPagesPagerAdapter;
    private SpreadPager mSpreadPager;

    private IssueViewModel mIssue;
    private SharedPreferences mPrefs;
    private RuleEngine mRuleEngine;

    /**
     * Page to show once the adapter exists. onCreate sets it from the stored index, setCurrentPage
     * sets it before the view is built, and onCreateView hands it to the adapter and clears it.
     */
    private PageViewModel mPendingCurrentPage;

    private GridButtonListener mGridButtonListener;

    /**
     * Both values go into the argument bundle, so they survive fragment recreation; onCreate and
     * onCreateView read them back from there.
     */
    public static PagesFragment newInstance(final String presentationIdentifier, boolean enableCrosswords) {
        final PagesFragment result = new PagesFragment();
        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier", presentationIdentifier);
        args.putBoolean(ENABLE_CROSSWORDS, enableCrosswords);

        result.setArguments(args);
        return result;
    }

    /**
     * Throws if called before onCreate has set mIssue, including when onCreate returned early. The
     * adapter's static helper derives the orientation from the display, the current configuration
     * and the issue.
     */
    private Orientation orientationForIssue() {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }
        return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(getActivity()), getActivity().getResources().getConfiguration(), mIssue);
    }

    private void updateOrientation() {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    /**
     * Once the adapter exists its page wins; before that the pending page is returned, which is
     * null if onCreate returned early.
     */
    public PageViewModel getCurrentPage() {
        if (mPagesPagerAdapter != null) {
            return mPagesPagerAdapter.getCurrentPage();
        }
        return mPendingCurrentPage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);
        updateOrientation();
        updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is finishing, every field stays null; onCreateView also returns early,
        // and the later callbacks guard on a null adapter or rule engine.
        if (getActivity().isFinishing()) {
            return;
        }

        String presentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(presentationIdentifier);
        // Without presentation info the activity is finished and mIssue stays null.
        if (info == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = info.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();

        mPrefs = AndroidVersionUtils.legacyPreferences(getActivity());

        // The stored index is clamped to the last page. A stored 12 on a 10-page issue gives
        // min(9, 12) = 9, and an issue with no stored value starts at 0.
        int firstPage = Math.min(mIssue.pageCount() - 1, mPrefs.getInt("lastPageIndex." + mIssue.getGuid(), 0));
        mPendingCurrentPage = mIssue.getPage(firstPage);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity().isFinishing()) {
            return null;
        }

        // The root view, pager and adapter are built only on the first call. Later calls reuse
        // them and only refresh orientation and layout.
        if (mRootView == null) {
            // Inflated without a parent; onDestroyView detaches it from its old parent so that it
            // can be returned again here.
            mRootView = inflater.inflate(fi.selbenix.maggio.R.layout.fragment_pages, null);

            if (mSpreadPager == null) {
                mSpreadPager = mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                mSpreadPager.setOffscreenPageLimit(1);
            }
            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                mSpreadPager.setBackgroundColor(Color.BLUE);
            }

            if (mPagesPagerAdapter == null) {
                // The callback hides the soft keyboard for whatever view has focus. It checks
                // getActivity because the adapter can call it after the fragment has detached.
                mPagesPagerAdapter = new PagesPagerAdapter(getActivity(), getChildFragmentManager(), mRuleEngine, getArguments().getString("MaggioReaderIssuePresentationIdentifier"), mIssue, mSpreadPager,
                        () -> {
                            if (getActivity() == null) {
                                return;
                            }
                            View focusedWidget = getActivity().getCurrentFocus();
                            if (focusedWidget != null) {
                                InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imManager != null) {
                                    imManager.hideSoftInputFromWindow(focusedWidget.getWindowToken(), 0);
                                }
                            }
                        }, getArguments().getBoolean(ENABLE_CROSSWORDS));
            }

            // Orientation is applied before the pending page is handed over. The pending page is
            // then cleared so that it is not applied twice.
            updateOrientation();

            if (mPendingCurrentPage != null) {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }

            View gridButton = mRootView.findViewById(R.id.show_thumbnail_grid_button);
            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mGridButtonListener != null) {
                        mGridButtonListener.onShowGridToc(view);
                    }
                }
            });
        } else {
            updateOrientation();
            updateLayout();
        }
        return mRootView;
    }

    private void updateLayout() {
        // Do nothing for now
    }

    /**
     * onStop also calls the adapter's onDestroy when the activity is finishing, so the adapter can
     * receive it from both paths.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        if (mPagesPagerAdapter != null) {
            // The current page is kept before the view goes away. The root view is then removed
            // from its parent because the same view object is returned by the next onCreateView.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
            mPagesPagerAdapter.viewRemovedFromWindow();
        }
        if (mRootView != null) {
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(mRootView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is stored when onCreateView did not build the adapter. The page index is stored
        // per issue guid and read back in onCreate.
        if (mPagesPagerAdapter == null) {
            return;
        }
        int lastPageIndex = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();
        mPrefs.edit().putInt("lastPageIndex." + mIssue.getGuid(), lastPageIndex).apply();
    }

    @Override
    public void onStart() {
        // Orientation is refreshed before super.onStart. View mode PAGES tells the shared rule
        // engine that the pager is showing; ThumbnailGridFragment sets TOC_GRID in its own
        // onStart.
        updateOrientation();
        updateLayout();
        super.onStart();
        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onAppear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onStop();
            // When the activity is finishing, the adapter is destroyed here rather than waiting
            // for onDestroy.
            if (getActivity().isFinishing()) {
                mPagesPagerAdapter.onDestroy();
            }
        }
    }

    /**
     * Before the view exists, the page is only remembered and tapLocation is dropped; the adapter
     * receives the location only when it already exists.
     */
    public void setCurrentPage(PageViewModel currentPage, String tapLocation) {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.setCurrentPage(currentPage, tapLocation);
        } else {
            mPendingCurrentPage = currentPage;
        }
    }

    public void setGridButtonListener(GridButtonListener listener) {
        this.mGridButtonListener = listener;
    }
}

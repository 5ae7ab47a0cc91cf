/*
 * Presents one issue for reading. onCreate looks up presentation info by an identifier from the
 * intent, locks the screen orientation to what the issue supports, builds the table-of-contents
 * drawer and adds a pages fragment to the content layout. The thumbnail grid replaces the pages
 * fragment on the back stack. Picking an entry in either the table of contents or the grid moves
 * the pages fragment to that page and pops the back stack. Image caches are cleared on
 * configuration change, pause and trim-memory, and the one-time cleanup runs from onPause when
 * finishing or from onDestroy.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

import java.util.Date;

/**
 * The activity for displaying an issue and interacting with it.
 */
public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener,
    ThumbnailGridFragment.Listener
{
    public static boolean DEBUG_COLOR_VIEWS = false;

    /**
     * Intent extra holding a boolean; it defaults to false and is passed to
     * PagesFragment.newInstance when the pages fragment is created.
     */
    public static final String ENABLE_CROSSWORDS = "enable_crosswords";

    /**
     * Intent extra key for a custom error message {@link String} that is shown if the {@link IssueReadingActivity}
     * cannot present the requested issue.
     */
    public static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Lets checkForCreatingFragment find an already added pages fragment so that repeated calls
     * never add a second one.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    private RuleEngine mRuleEngine;
    private TocViewManager mTocViewManager;
    /**
     * Assigned only when checkForCreatingFragment creates the fragment itself; an existing
     * fragment found by tag is not stored here.
     */
    private PagesFragment mPagesFragment;
    private IssueViewModel mIssue;
    private ThumbnailGridFragment mThumbnailGridFragment;
    private AnalyticsListener mAnalyticsListener;
    /**
     * Stays null until the first updateOrientation call, which lets that call tell the initial
     * assignment from a real rotation.
     */
    private Orientation mOrientation;
    /**
     * cleanUpOnFinish can be reached from both onPause and onDestroy, and this flag makes the
     * second call return at once.
     */
    private boolean mDidCleanUpOnFinish = false;
    /**
     * Read from the intent in onCreate; cleanUpOnFinish uses it to delete the matching
     * presentation info.
     */
    private String mIssuePresentationIdentifier;

    /**
     * Called from configureView, onStart and onConfigurationChanged. If the orientation is INVALID
     * when the view is configured, the fragment is added by a later call that finds a valid
     * orientation.
     */
    private void checkForCreatingFragment()
    {
        if (!isInSupportedOrientation()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        PagesFragment pagesFragment = (PagesFragment) fragmentManager.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (pagesFragment == null) {
            pagesFragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                    getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false));
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.maggioReaderIssueContentLayout, pagesFragment, TAG_PAGES_FRAGMENT);
            fragmentTransaction.commit();
            // Executes the add at once, so the fragment is attached before its grid listener is
            // set.
            fragmentManager.executePendingTransactions();
            mPagesFragment = pagesFragment;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    private void cleanUpOnFinish()
    {
        if (mDidCleanUpOnFinish) {
            return;
        }

        mDidCleanUpOnFinish = true;

        Log.debug("Performing cleanup.");

        // Each of these may still be null when onCreate finished early on an error path.
        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // The Maggio instance may be unconfigured, which is one of the reasons onCreate finishes
        // early.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Undoes the issue registration made in onStart.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void configureView(final IssueViewModel issue)
    {
        setContentView(R.layout.activity_issue_reading);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView tocListView = (ListView) findViewById(R.id.maggioReaderIssueTocListView);

        if (drawerLayout == null || tocListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        int tocWidth;
        // The resource flag chooses a full-width drawer; otherwise the drawer is 320 dp wide,
        // converted to pixels for this display.
        if (getResources().getBoolean(R.bool.fullWidthTocView)) {
            tocWidth = DrawerLayout.LayoutParams.MATCH_PARENT;
        } else {
            tocWidth = (int) Helpers.convertDpToPixels(this, 320.0f);
        }

        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(tocWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        tocListView.setLayoutParams(params);

        // A table-of-contents selection jumps the pages fragment to the article's page. It then
        // pops the back stack, so a visible thumbnail grid is dismissed.
        mTocViewManager = new TocViewManager(tocListView, drawerLayout, articleID -> {
            mPagesFragment.setCurrentPage(issue.getPage(articleID), "tap");
            getSupportFragmentManager().popBackStackImmediate();
        });
        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    private void displayCustomErrorToastAndFinish()
    {
        // The error message may be passed in by the sender through an intent extra.
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);

        // With no message extra, the activity finishes without any toast.
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private AnalyticsListener getAnalyticsListener()
    {
        // Looks the presentation info up again on each call, so this returns null once cleanup has
        // deleted that info.
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra(
                "MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        }
        return null;
    }

    private String getAnalyticsOrientation()
    {
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        }
        return "unknown";
    }

    /** @return Orientation based on current display configuration and issue spread layout. Can return null. */
    private Orientation orientationForIssue()
    {
        if (mIssue != null) {
            // The orientation depends on the display, the current configuration and the issue's
            // spread layout together.
            return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(this), getResources().getConfiguration(), mIssue);
        }
        return null;
    }

    private void updateOrientation()
    {
        Orientation newOrientation = orientationForIssue();
        // For example, going from null to PORTRAIT only records the value. A later change from
        // PORTRAIT to LANDSCAPE also sends onRotated.
        if (mOrientation != newOrientation) {
            boolean firstTime = mOrientation == null;
            mOrientation = newOrientation;
            if (!firstTime && getAnalyticsListener() != null) {
                getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        checkForCreatingFragment();
        // Caches are cleared after every configuration change, because images may need a different
        // size afterwards.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        updateOrientation();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // finish is called before super.onCreate, because super.onCreate must still run; the
        // isFinishing check below then stops further setup.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");

        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();
        // The product tag from the intent is stored on the presentation info, whatever the later
        // checks decide.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        boolean supportsPortrait = mIssue.supportsPortrait();
        boolean supportsLandscape = mIssue.supportsLandscape();

        int orientation;

        // Both orientations, or portrait with spread layout, leave rotation free. Portrait alone
        // without spreads locks to sensor portrait, and landscape alone locks to sensor landscape.
        if ((supportsPortrait && supportsLandscape) || (supportsPortrait && mIssue.usesSpreadLayout())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (supportsPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (supportsLandscape) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else { // No supported orientation.
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        setRequestedOrientation(orientation);

        // The view must exist before updateOrientation, and mIssue is already set here, so
        // orientationForIssue can return a value.
        configureView(mIssue);
        updateOrientation();
    }

    @Override
    public void onDestroy()
    {
        // Clears the references before cleanup so that later callbacks do not reach the destroyed
        // fragments.
        mPagesFragment = null;
        mThumbnailGridFragment = null;
        cleanUpOnFinish();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        // Cleans up as early as onPause when the activity is finishing; a non-finishing pause only
        // clears caches.
        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onShowGridToc(View view)
    {
        Log.info("Tapped '" + view + "'.");

        FragmentManager fragmentManager = getSupportFragmentManager();

        final int resourceId = R.id.maggioReaderIssueContentLayout;
        Fragment fragment = fragmentManager.findFragmentById(resourceId);
        // Opening the grid while it is already shown is treated as a state error.
        if (fragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Falls back to the issue's first page when the pages fragment has no current page.
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier",
                getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // The selection color comes from the intent, or from the library's default color resource
        // when the extra is absent.
        args.putInt("MaggioSpreadSelectionColor",
                getIntent().getIntExtra("MaggioSpreadSelectionColor",
                        ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            args.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(args);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing the pages fragment and adding the step to the back stack means Back, or a tap
        // handled by thumbnailGridFragmentOnTap, brings the pages fragment back.
        fragmentTransaction.replace(resourceId, mThumbnailGridFragment, "thumbnails");
        fragmentTransaction.addToBackStack("Thumbnails");
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registers the issue as being read each time the activity becomes visible;
        // cleanUpOnFinish clears it again.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        checkForCreatingFragment();
    }

    @Override
    public void onToggleToc(View view)
    {
        if (mTocViewManager != null) {
            // Does nothing while the drawer manager reports that it cannot open.
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }

            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                // The drawer opens at the current page's index, so without a current page the
                // toggle does nothing.
                if (currentPage == null) {
                    return;
                }
                mTocViewManager.openDrawer(currentPage.getIndexInIssue());
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            } else {
                mTocViewManager.closeDrawer();
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    @Override
    public void onTrimMemory(final int level)
    {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel selectedPageViewModel)
    {
        // Moves to the tapped page, then pops the grid off the back stack to show the pages
        // fragment again.
        mPagesFragment.setCurrentPage(selectedPageViewModel, "tap");
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The anonymous object reads mIssue each time a getter is called, not when it is created. Each
     * string getter returns an empty string while mIssue is null, and the publish date is always
     * null.
     */
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo()
    {
        return new AnalyticsListener.AnalyticsInfo()
        {
            @Override
            public String getIssueID()
            {
                return mIssue == null ? "" : mIssue.getID();
            }

            @Override
            public String getIssueTitle()
            {
                return mIssue == null ? "" : mIssue.getTitle();
            }

            @Override
            public String getProduct()
            {
                return mIssue == null ? "" : mIssue.getProduct();
            }

            @Override
            public String getProductName()
            {
                return mIssue == null ? "" : mIssue.getProductName();
            }

            @Override
            public String getProductTag()
            {
                return mIssue == null ? "" : mIssue.getProductTag();
            }

            @Override
            public Date getPublishDate()
            {
                return null;
            }
        };
    }

    private boolean isInSupportedOrientation()
    {
        Orientation orientation = orientationForIssue();

        // A null orientation, which occurs while mIssue is null, counts as supported here because
        // only INVALID is rejected.
        return orientation != Orientation.INVALID;
    }
}

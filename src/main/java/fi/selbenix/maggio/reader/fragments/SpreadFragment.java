/*
 * Hosts one spread of the pager as a SpreadView that it builds in onCreateView and drops in
 * onDestroyView. The pager may call the setters before the view exists or after it is gone, so
 * each setter keeps its value in a field that is applied when the view is next built. The spread
 * is looked up by index and presentation identifier from the Maggio singleton each time it is
 * needed, and it is shown only once a valid orientation is known.
 */
package fi.selbenix.maggio.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

/**
 * Hosts the interactive {@link SpreadView} of one spread in the page pager. Its view is the
 * SpreadView itself; the spread is shown once a valid orientation has been set.
 */
public class SpreadFragment extends Fragment {
    private static final String ARG_SPREAD_INDEX = "spreadIndex";
    private static final String ARG_PRESENTATION_IDENTIFIER = "MaggioReaderIssuePresentationIdentifier";
    private static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";

    /**
     * Non-null only between onCreateView and onDestroyView, so every use is guarded.
     */
    private SpreadView mSpreadView;
    /**
     * Kept so a listener given before the view exists is still applied when the view is built.
     */
    private ZoomView.ZoomViewListener mZoomViewListener;
    private boolean mForceOnePageLayout;
    /**
     * Starts as INVALID, so nothing is shown until setOrientation provides a valid value.
     */
    private Orientation mOrientation = Orientation.INVALID;

    /**
     * The values go into the arguments bundle rather than fields, so they survive the fragment
     * being re-created by the system.
     */
    public static SpreadFragment newInstance(int spreadIndex, String issuePresentationIdentifier, boolean enableCrosswords) {
        SpreadFragment fragment = new SpreadFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_SPREAD_INDEX, spreadIndex);
        arguments.putString(ARG_PRESENTATION_IDENTIFIER, issuePresentationIdentifier);
        arguments.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(arguments);
        return fragment;
    }

    private String getPresentationIdentifier() {
        return requireArguments().getString(ARG_PRESENTATION_IDENTIFIER);
    }

    /**
     * The spread this fragment shows, from the presented issue.
     */
    public SpreadViewModel getSpread() {
        // Resolved anew on each call rather than cached, so it always comes from the current
        // presentation info; requireArguments throws if the fragment was built without
        // newInstance.
        return Maggio.getInstance().getPresentationInfo(getPresentationIdentifier()).getIssue()
                .getSpread(requireArguments().getInt(ARG_SPREAD_INDEX));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is built on each call, then given the listener, layout flag and spread kept
        // in the fields.
        mSpreadView = new SpreadView(requireContext(), ImagePurpose.FLAG_TARGET_PAGE, getPresentationIdentifier(),
                requireArguments().getBoolean(ARG_ENABLE_CROSSWORDS));
        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpreadView.setZoomViewListener(mZoomViewListener);
        mSpreadView.setForceOnePageLayout(mForceOnePageLayout);
        updateSpreadView();
        return mSpreadView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later setter calls only store their value and don't reach a detached view.
        mSpreadView = null;
    }

    private void updateSpreadView() {
        if (mSpreadView != null && mOrientation.isValid()) {
            mSpreadView.set(getSpread(), mOrientation, true);
        }
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener listener) {
        mZoomViewListener = listener;
        if (mSpreadView != null) {
            mSpreadView.setZoomViewListener(listener);
        }
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        mForceOnePageLayout = forceOnePageLayout;
        if (mSpreadView != null) {
            mSpreadView.setForceOnePageLayout(forceOnePageLayout);
        }
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        updateSpreadView();
    }

    /**
     * Releases the page views before the fragment is dropped from the pager.
     */
    public void recycle() {
        // Skipped when no page views have been created yet.
        if (mSpreadView != null && mSpreadView.getPageViews() != null) {
            mSpreadView.recycle();
        }
    }
}

/*
 * Ties the native common bitmap and palette managers to the rendering context of one issue.
 * Creation loads the native libraries and yields null if either fails.
 * loadedCommonBitmapManagerInfoForIssue must arrive first, because it records the manager
 * identifier, and until then begin and end events are ignored. After that, a begin event loads
 * both native managers once and an end event invalidates them. Events for other issue IDs are
 * ignored.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;

import java.io.File;

public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {

    private String mIssueID;
    private String mCommonManagersFileIdentifier;
    private boolean mCommonBitmapStoreInfoLoaded;
    private boolean mManagersCreated;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    public static IssueRenderingLifecycle create(String issueID) {
        if (loadNativeLibraries()) {
            return new IssueRenderingLifecycle(issueID);
        }

        return null;
    }

    public static boolean loadNativeLibraries() {
        try {
            // Libraries load in this order, and the first failure stops the attempt and returns
            // false.
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
    }

    public static native void loadCommonBitmapManager(String commonManagersFileIdentifier);
    public static native void invalidateCommonBitmapManager(String commonManagersFileIdentifier);

    public static native void createCommonPaletteManager(String commonManagersFileIdentifier);
    public static native void invalidateCommonPaletteManager(String commonManagersFileIdentifier);

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }

        // The created flag keeps repeated begin events from loading the managers twice.
        if (mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        loadCommonBitmapManager(mCommonManagersFileIdentifier);
        createCommonPaletteManager(mCommonManagersFileIdentifier);
        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }

        // Only managers this instance created are invalidated, so an end without a matching begin
        // does nothing.
        if (!mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
        mManagersCreated = false;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }

        mCommonBitmapStoreInfoLoaded = true;

        String commonBitmapStorePath = issue.getCommonBitmapStorePath();
        // A missing store path is replaced by an empty child, so the identifier is still derived
        // from the issue base path.
        commonBitmapStorePath = commonBitmapStorePath == null ? "" : commonBitmapStorePath;
        mCommonManagersFileIdentifier = new File(issue.getIssueBasePath(), commonBitmapStorePath).getAbsolutePath();
    }

    @Override
    public boolean isCommonBitmapManagerLoaded() {
        return mManagersCreated;
    }
}

/*
 * Renders each thumbnail of one page orientation and stores it as a JPEG under the issue's base
 * directory, as a unit of work run through doOperation. The constructor picks how pixels are
 * obtained: MDF page files are drawn straight from their MDF, bitmap store and text store paths,
 * while other pages are decoded by a bitmap provider and then scaled. processThumbnails skips all
 * work once the orientation is marked processed, and sets that mark only after every thumbnail was
 * written, so a failure part-way leaves the mark unset. The remaining overrides report the issue,
 * page, index and orientation this operation belongs to.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders and writes all thumbnails of a page orientation.
 */
public class PageOrientationProcessOperation extends Operation
{
    private final PageOrientation mPageOrientation;
    /**
     * Null exactly when the page file is MDF; processThumbnails tests the same condition before
     * using it, so the null is never dereferenced.
     */
    private final BitmapProvider mBitmapProvider;

    public PageOrientationProcessOperation(@NonNull PageOrientation pageOrientation) {
        // Non-ad pages pass true to the superclass flag and ad pages pass false.
        this(pageOrientation, !pageOrientation.getPage().isAdPage());
    }

    @NonNull
    private OperationResults processThumbnails(@NonNull PageOrientation pageOrientation, @NonNull File rootDirectory) {
        // Once set, this flag makes a repeat run return success without touching any file.
        if (!pageOrientation.areThumbnailsProcessed()) {
            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                final Bitmap thumbnailBitmap;
                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    Size thumbnailSize = thumbnail.getSize();
                    PageFileReference pageFileReference = mPageOrientation.getPageFileReference();
                    File basePath = mPageOrientation.getPage().getIssue().getIssueBasePath();
                    // The common bitmap store path is resolved against the issue base path when
                    // the issue has one; otherwise the base path itself is passed in its place.
                    thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(
                            new File(basePath, pageFileReference.getMdfPath()).getAbsolutePath(),
                            new File(basePath, pageFileReference.getBitmapStorePath()).getAbsolutePath(),
                            new File(basePath, pageFileReference.getTextStorePath()).getAbsolutePath(),
                            mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                                    new File(basePath, mPageOrientation.getPage()
                                            .getIssue().getCommonBitmapStorePath()).getAbsolutePath()
                                    : basePath.getAbsolutePath(),
                            (int) thumbnailSize.width, (int) thumbnailSize.height);
                } else {
                    // The provider decodes anew for every thumbnail; a null decode stops the loop
                    // with a failure, leaving earlier thumbnails written but the processed flag
                    // unset.
                    final Bitmap decodedBitmap = mBitmapProvider.getBitmap();
                    if (decodedBitmap == null) {
                        return new OperationResults(new Exception("decoding image returned null"));
                    }
                    // The provider may replace the requested thumbnail size; PageBitmapProvider
                    // returns it unchanged.
                    Size thumbnailSize = mBitmapProvider.getScaledSize(decodedBitmap, thumbnail.getSize());
                    thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(decodedBitmap, (int) thumbnailSize.width, (int) thumbnailSize.height, false);
                }

                File fragmentFile = new File(rootDirectory, thumbnail.getFileReference().getFilePath());
                // Any existing file is removed first; a failed delete is ignored, since the atomic
                // write below puts the new file in place anyway.
                if (fragmentFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    fragmentFile.delete();
                }

                AtomicFile atomicFile = new AtomicFile(fragmentFile);
                FileOutputStream outputStream = null;
                try {
                    // startWrite writes to a temporary file and finishWrite moves it into place,
                    // so an interrupted write does not leave a half-written JPEG under the final
                    // name.
                    outputStream = atomicFile.startWrite();
                    // JPEG at quality 90 on the 0 to 100 scale.
                    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    atomicFile.finishWrite(outputStream);
                } catch (IOException e) {
                    Log.error(e);
                    IOUtils.failSilently(atomicFile, outputStream);
                    // On failure the temporary file is discarded and the IOException is wrapped in
                    // the returned result; later thumbnails are not attempted.
                    return new OperationResults(new Exception(e));
                }
            }

            pageOrientation.setThumbnailsProcessed(true);
        }

        // Success carries a plain Object as its value.
        return new OperationResults(new Object());
    }

    @Override
    public OperationResults doOperation() {
        File issueBasePath = mPageOrientation.getPage().getIssue().getIssueBasePath();
        return processThumbnails(mPageOrientation, issueBasePath);
    }

    // Overrides

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        // Inserts the page file path two characters before the end of the superclass string, so
        // that string needs at least two characters.
        buffer.insert(buffer.length() - 2, ", pageFile='" + this.mPageOrientation.getPageFileReference().getFilePath() + "'");
        return buffer.toString();
    }

    // Virtual Overrides

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    @NonNull
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @NonNull
    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @NonNull
    @Override
    public Orientation getOrientation() {
        return this.mPageOrientation.getOrientation();
    }

    @NonNull
    @Override
    public Page getPage() {
        return this.mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    // Private Methods

    private PageOrientationProcessOperation(@NonNull PageOrientation pageOrientation, boolean shouldBeCalledFromEdt) {
        super(shouldBeCalledFromEdt);
        mPageOrientation = pageOrientation;
        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }
}

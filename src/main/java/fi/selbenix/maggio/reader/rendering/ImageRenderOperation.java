/*
 * Produces a TiledBitmap for one page orientation at a requested size, run as an Operation whose
 * user info is the ImageRenderQueue.ImageRenderJob that created it. doOperation chooses between
 * two paths. Thumbnails and non-MDF pages are decoded from an image file by loadBitmap, either
 * whole or as a grid of regions, while MDF pages go to the MDF renderer. The image cache and tile
 * divider are read back from the job, so setUserInfo must happen before the operation runs.
 * Failures, including out-of-memory, come back as an error result instead of being thrown.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageRenderOperation extends Operation {
    private PageOrientation mPageOrientation;
    private int mWidth;
    private int mHeight;
    private int mPurpose;

    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose) {
        super(true);

        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public OperationResults doOperation() {
        Bitmap[] bitmaps;
        // A thumbnail purpose takes the file-decoding branch whatever the page's reference type
        // is.
        boolean isSizeThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);

        try {
            PageFileReference.PageFileReferenceType type = mPageOrientation.getPageFileReference().getType();
            if (isSizeThumbnail || type != PageFileReference.PageFileReferenceType.MDF) {
                bitmaps = loadBitmap(isSizeThumbnail, getImageCache());
                if (bitmaps != null) {
                    // The divider given to TiledBitmap is the same one loadBitmap used to size its
                    // array, so a divider of 2 describes an array of four bitmaps.
                    return new OperationResults(new TiledBitmap(bitmaps, mWidth, mHeight, getLegacyTileSizeDivider()));
                }
            } else {
                bitmaps = renderMDFBitmap(mPageOrientation, mWidth, mHeight);
                if (bitmaps != null) {
                    // MDF output is always described to TiledBitmap with a divider of 8,
                    // independent of the job's legacy divider.
                    return new OperationResults(new TiledBitmap(bitmaps, mWidth, mHeight, 8));
                }
            }

            return new OperationResults(new Exception("null bitmap decoded"));
        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            return new OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError e) {
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", e);
            return new OperationResults(new Exception("Out of memory while rendering bitmap"));
        }
    }

    /**
     * Decodes the resolved image file into an array of divider squared bitmaps. With divider 1 the
     * whole file is decoded as RGB_565, which has no alpha and uses 2 bytes per pixel. For
     * non-thumbnails the result then goes through ImagePageRenderer, which downscales it to the
     * requested size but returns it unchanged when it is smaller. Null is returned only when that
     * single decode fails.
     */
    private Bitmap[] loadBitmap(boolean isSizeThumbnail, ImageCache imageCache) throws IOException {
        Bitmap[] ret;
        File renderedImageFile = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight, isSizeThumbnail);
        String imageFilePath = renderedImageFile.getAbsolutePath();

        int divider = getLegacyTileSizeDivider();
        ret = new Bitmap[divider * divider];

        if (divider == 1) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap resultBitmap = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromFile(imageFilePath, mWidth, mHeight, imageCache, bmOptions);
            if (resultBitmap == null) {
                return null;
            }
            if (isSizeThumbnail) {
                ret[0] = resultBitmap;
            } else {
                ret[0] = ImageRenderQueue.drawBitmapScaled(resultBitmap, mWidth, mHeight, true);
            }
        } else {
            int tileWidth;
            int tileHeight;
            // Each tile is the requested size split by the divider and capped at the canvas limit:
            // for 3000x4000 with divider 2 the tiles are 1500x2000 unless the caps are smaller.
            tileWidth = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, (int)(mWidth / divider));
            tileHeight = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, (int)(mHeight / divider));

            BitmapTiler tiler = new BitmapTiler(mWidth, mHeight, tileWidth, tileHeight);
            ArrayList<Rect> tiles = tiler.allTiles();
            // Tiles fill the array in the order BitmapTiler lists them.
            for (int i = 0; i < tiles.size(); i++) {
                ret[i] = BitmapUtils.decodeBitmapRegionFromFile(imageFilePath, tiles.get(i), imageCache);
            }
        }

        return ret;
    }

    /**
     * Builds absolute paths for the MDF file, bitmap store and text store under the issue base
     * path. The common bitmap store falls back to the base path itself when the issue has none.
     */
    private static Bitmap[] renderMDFBitmap(PageOrientation pageOrientation, int width, int height) {
        PageFileReference pageFileReference = pageOrientation.getPageFileReference();
        File issueBasePath = pageOrientation.getPage().getIssue().getIssueBasePath();

        return ImageRenderQueue.drawTiledBitmapScaled(new File(issueBasePath, pageFileReference.getMdfPath()).getAbsolutePath(),
                new File(issueBasePath, pageFileReference.getBitmapStorePath()).getAbsolutePath(),
                new File(issueBasePath, pageFileReference.getTextStorePath()).getAbsolutePath(),
                pageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                        new File(issueBasePath, pageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() : issueBasePath.getAbsolutePath(),
                width, height);
    }


    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public String toString() {
        // Splices the size into the parent's string two characters before its end, keeping
        // whatever closing characters the base format ends with.
        StringBuffer stringBuffer = new StringBuffer(super.toString());
        stringBuffer.insert(stringBuffer.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return stringBuffer.toString();
    }

    /**
     * Both accessors cast the user info set by ImageRenderQueue.startJob, so they throw if the
     * operation was given other user info or none.
     */
    public ImageCache getImageCache() {
        return ((ImageRenderQueue.ImageRenderJob)getUserInfo()).imageCache;
    }

    public int getLegacyTileSizeDivider() {
        return ((ImageRenderQueue.ImageRenderJob)getUserInfo()).legacyTileSizeDivider;
    }
}

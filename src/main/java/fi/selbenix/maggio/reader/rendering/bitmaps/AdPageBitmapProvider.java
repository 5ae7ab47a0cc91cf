package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

/**
 * Gives the placeholder image of a loaded ad page (from the ad package in the issue's ads
 * container) as its source bitmap. The ad image keeps its aspect ratio, fitted into the desired
 * thumbnail size.
 */
public class AdPageBitmapProvider implements BitmapProvider {
    private final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        // The ad ID and ads container are read from the page and its issue on every call, so the
        // page must be attached to an issue.
        return AdManager.getPlaceholderImage(mPageOrientation.getPage().getAdID(),
                mPageOrientation.getPage().getIssue().getAdsContainerPath(), false);
    }

    @NonNull
    @Override
    public Size getScaledSize(@NonNull Bitmap bitmap, @NonNull Size desiredSize) {
        // Keeps the ad image's aspect ratio, fitted inside the desired size. For example, 1000x500
        // into 200x200 gives 200x100.
        return new Size(bitmap.getWidth(), bitmap.getHeight()).scaleToFitInSize(desiredSize);
    }
}

/*
 * Shows an ad image from a local file in an image view, decoding it on the given executor at a
 * size bounded by the display and the layer's required orientation. Once laid out, the view hides
 * itself through alpha whenever its shape does not match the required orientation. dispose clears
 * the image and stops a pending decode result from being shown.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    public NativeImageLayer(Context context, String imagePath, int fillMode, int requiredOrientation, Executor executor) {
        super(context);

        mRequiredOrientation = requiredOrientation;

        IntSize displaySize = Helpers.getDisplayResolution(context);
        int smallerDisplaySide = Math.min(displaySize.width, displaySize.height);
        int biggerDisplaySide = Math.max(displaySize.width, displaySize.height);
        // For a 1080x1920 display: portrait (1) gives 1080x1920, landscape (2) gives 1920x1080,
        // and any other value gives 1080x1080.
        switch (requiredOrientation) {
            case 1:
                // Portrait
                mMaxImageSize = new IntSize(smallerDisplaySide, biggerDisplaySide);
                break;
            case 2:
                // Landscape
                mMaxImageSize = new IntSize(biggerDisplaySide, smallerDisplaySide);
                break;
            default:
                // Undefined
                mMaxImageSize = new IntSize(smallerDisplaySide, smallerDisplaySide);
                break;
        }

        setAdjustViewBounds(true);

        // Fill mode 1 crops the image to fill the view; every other value fits the whole image
        // inside it.
        if (fillMode == 1) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        loadImage(imagePath, executor);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // Layers without a required orientation keep their alpha; otherwise a square size counts
        // as portrait, and a mismatch makes the layer transparent instead of removing it.
        if (mRequiredOrientation == 0) {
            return;
        }

        int orientation;

        if (width > height) {
            orientation = 2;
        } else {
            orientation = 1;
        }

        if (orientation == mRequiredOrientation) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.0f);
        }
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }

    private void loadImage(String imagePath, Executor executor) {
        // The disposed flag is checked both before decoding and before setting the bitmap, so a
        // layer disposed mid-load does not show the image; a missing file or a null decode result
        // leaves the view empty.
        LegacyAsyncTask.asyncTask(() -> {
            if (mDisposed) {
                return null;
            }

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                return BitmapUtils.decodeSampledBitmapFromFile(imageFile, mMaxImageSize.width, mMaxImageSize.height);
            }

            return null;
        }, (result) -> {
            if (mDisposed) {
                return null;
            }

            if (result != null) {
                setImageBitmap(result);
            }

            return null;
        }, executor);
    }

    private boolean mDisposed;
    private final IntSize mMaxImageSize;
    private final int mRequiredOrientation;
}

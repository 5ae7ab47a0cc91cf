package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Gives the source bitmap of a page orientation, from which its thumbnails are scaled.
 */
public interface BitmapProvider {
    /**
     * The decoded source bitmap, or null when it can't be decoded.
     */
    Bitmap getBitmap();

    /**
     * The size to scale the bitmap to for the desired thumbnail size.
     */
    @NonNull
    Size getScaledSize(@NonNull Bitmap bitmap, @NonNull Size desiredSize);
}

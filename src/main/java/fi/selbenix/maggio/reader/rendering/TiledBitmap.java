package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.cache.ImageCache;

/**
 * A rendered page image of width x height pixels, split into divider x divider tile bitmaps in
 * row order (a single bitmap when the divider is 1). Tiles may be null.
 */
public class TiledBitmap {
    /**
     * divider * divider tiles in row order. For example, divider 2 gives top-left, top-right,
     * bottom-left, bottom-right.
     */
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    /**
     * The memory the tile bitmaps take, in bytes.
     */
    public int sizeOf() {
        int size = 0;
        for (Bitmap bitmap : bitmaps) {
            // Null tiles count as zero bytes.
            if (bitmap != null) {
                size += ImageCache.getBitmapSize(bitmap);
            }
        }
        return size;
    }

    @Override
    public String toString() {
        return "TiledBitmap@" + Integer.toHexString(hashCode()) + "{ " + width + "x" + height
                + ", divider=" + divider + ", tiles=" + bitmaps.length + " }";
    }
}

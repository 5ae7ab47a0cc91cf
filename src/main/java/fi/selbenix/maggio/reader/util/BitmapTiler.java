package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.util.ArrayList;

/**
 * Implements iterator for getting n x m tiles of a bitmap.
 */
public class BitmapTiler {
    private int mTop;
    private int mLeft;
    private int mBottom;
    private int mRight;
    private Rect mRect = new Rect();
    private int mBitmapHeight;
    private int mBitmapWidth;
    private int mTileHeight;
    private int mTileWidth;

    /** Constructor.
     *
     * @param bitmapWidth  Width of the bitmap.
     * @param bitmapHeight Height of the bitmap.
     * @param tileWidth    Width of the desired tile.
     * @param tileHeight   Height of the desired tile.
     */
    public BitmapTiler(int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
        // Tiles run left to right, then top to bottom; edge tiles are clipped to the bitmap, e.g.
        // 250x100 with 100x100 tiles gives widths 100, 100, 50.
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
        mTop = 0;
        mBottom = Math.min(0 + mTileHeight, mBitmapHeight);
        // Validation comes after the fields are set but before any tile is produced; non-positive
        // sizes would make nextTile never reach the end.
        if (mTileWidth <= 0 || mTileHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with tile size: " + mTileWidth + "x" + mTileHeight);
        }
        if (mBitmapWidth <= 0 || mBitmapHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with bitmap size: " + mBitmapWidth + "x" + mBitmapHeight);
        }
    }

    /**
     * Return all tiles.
     *
     * @return ArrayList of {@link Rect}.
     */
    public ArrayList<Rect> allTiles() {
        ArrayList<Rect> subbitmaps = new ArrayList<>();
        while (true) {
            Rect rect = nextTile();
            if (rect == null) {
                break;
            }
            Log.debug("adding new tile, now: " + subbitmaps.size() + " size: " + mBitmapWidth + "x" + mBitmapHeight + ", rect: " + rect + ", tile size: " + mTileWidth + "x" + mTileHeight);
            // Copied because nextTile reuses and mutates one Rect per call.
            subbitmaps.add(new Rect(rect));
        }
        return subbitmaps;
    }

    /**
     * Iterate next tile.
     *
     * @return {@link Rect} for the next tile or null if no more tiles exist.
     */
    public Rect nextTile() {
        // Done once the last tile reached both the right and bottom edges; the iterator cannot be
        // reset.
        if (mRight == mBitmapWidth && mBottom == mBitmapHeight) {
            return null;
        } else if (mRight == mBitmapWidth) {
            // After a row ends, wrap to the left edge and move down one tile height.
            mRight = 0;
            mTop += mTileHeight;
            mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);
        }
        mLeft = mRight;
        mRight = Math.min(mLeft + mTileWidth, mBitmapWidth);
        mRect.top = mTop;
        mRect.bottom = mBottom;
        mRect.left = mLeft;
        mRect.right = mRight;
        return mRect;
    }
}

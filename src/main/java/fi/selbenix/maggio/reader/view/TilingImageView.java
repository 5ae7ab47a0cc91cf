/*
 * Draws the normal image first and then overlays bitmap tiles, each tied to a rectangle in
 * full-size image coordinates. setFullSize must be called before tiles are drawn, because tile
 * rectangles are scaled from that size to the view's current width and height. Only tiles whose
 * scaled rectangle intersects the rect given to setVisibleRect are painted, so that rect is in
 * view coordinates.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Log;

import java.util.ArrayList;

public class TilingImageView extends androidx.appcompat.widget.AppCompatImageView {
    public static class Tile {
        private Bitmap bitmap;
        private Rect rect;

        private Tile() {}
    }

    private Paint mPaint;
    private final Rect mReusableRect = new Rect();
    private ArrayList<Tile> mTiles;
    private Rect mViewRect = new Rect();
    private boolean mTilesEnabled = true;
    private int mFullSizeHeight;
    private int mFullSizeWidth;
    private final Rect mVisibleRect = new Rect();

    public TilingImageView(Context context) {
        super(context);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    /**
     * Scales a full-size rectangle into view pixels by the ratio of view size to full size on each
     * axis, writing into destinationRect and returning it. For example, a full width of 2000 and a
     * view width of 500 give a scale of 0.25, so a source left of 800 becomes 200. The int casts
     * drop any fraction.
     */
    private Rect sourceToViewRect(Rect sourceRect, Rect destinationRect) {
        float horizontalScale = (float) getWidth() / mFullSizeWidth;
        float verticalScale = (float) getHeight() / mFullSizeHeight;

        int sourceLeft = sourceRect.left;
        int sourceTop = sourceRect.top;
        int sourceRight = sourceRect.right;
        int sourceBottom = sourceRect.bottom;

        destinationRect.left = (int) (sourceLeft * horizontalScale);
        destinationRect.top = (int) (sourceTop * verticalScale);
        destinationRect.bottom = (int) (sourceBottom * verticalScale);
        destinationRect.right = (int) (sourceRight * horizontalScale);
        return destinationRect;
    }

    public boolean isTilesEnabled() {
        return mTilesEnabled;
    }

    public void addTile(Rect rect, Bitmap bitmap) {
        Log.debug("adding tile, rect: " + rect);
        // Adding a tile turns tiling back on even after setTilesEnabled(false), but it does not
        // invalidate, so the tile appears only on the next redraw.
        mTilesEnabled = true;
        if (mTiles == null) {
            mTiles = new ArrayList<Tile>();
        }
        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        mTiles.add(tile);
    }

    public void clearTiles(boolean doinvalidate) {
        // With no tiles there is nothing to clear, so the invalidate is skipped as well.
        if ((mTiles != null) && !mTiles.isEmpty()) {
            mTiles.clear();
            if (doinvalidate) {
                invalidate();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTilesEnabled && (mTiles != null) && !mTiles.isEmpty()) {
            int tilesVisible = 0;
            for (Tile tile : mTiles) {
                Rect sourceRect = tile.rect;
                // mReusableRect is overwritten for each tile, so drawRect is valid only within
                // this iteration.
                Rect drawRect = sourceToViewRect(sourceRect, mReusableRect);
                if (drawRect.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right, mVisibleRect.bottom)) {
                    // A null source rect stretches the whole bitmap into drawRect.
                    canvas.drawBitmap(tile.bitmap, null, drawRect, mPaint);
                    tilesVisible++;
                }
            }

            if (Log.isVerbose()) {
                Log.verbose("visible tile count: " + tilesVisible);
            }
        }
    }

    public void setFullSize(int fullWidth, int fullHeight) {
        mFullSizeWidth = fullWidth;
        mFullSizeHeight = fullHeight;
    }

    public void setTilesEnabled(boolean enabled) {
        if (enabled != mTilesEnabled) {
            mTilesEnabled = enabled;
            invalidate();
        }
    }

    /**
     * Redraws so that tiles entering or leaving the new rect are culled again.
     */
    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;
        invalidate();
    }
}

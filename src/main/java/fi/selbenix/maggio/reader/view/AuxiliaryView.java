/*
 * Holds a wrapped Android View together with a remembered x/y position and scale, set and read
 * back through plain setters and getters; nothing here moves or scales the view itself.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;

public class AuxiliaryView {
    private View mView;
    private int mOriginalX;
    private int mOriginalY;
    private float mOriginalScale;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public void setOriginalPosition(int x, int y) {
        mOriginalX = x;
        mOriginalY = y;
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public int getOriginalX() {
        return mOriginalX;
    }

    public int getOriginalY() {
        return mOriginalY;
    }

    public View getView() {
        return mView;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }
}

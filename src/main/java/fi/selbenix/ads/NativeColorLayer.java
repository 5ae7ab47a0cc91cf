package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

/**
 * A native ad layer filled with one ARGB color.
 */
@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    /**
     * The color is ARGB, e.g. 0xFF000000 is opaque black.
     */
    public NativeColorLayer(Context context, int color) {
        super(context);
        setBackgroundColor(color);
    }

    /**
     * A plain color holds nothing to release.
     */
    @Override
    public void dispose() {
    }
}

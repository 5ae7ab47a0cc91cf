package fi.selbenix.ads;

import android.graphics.Point;

/**
 * A native ad link layer. The layer config gives only the URL, so the link covers the whole ad.
 */
class NativeLinkLayer {
    private final String mUrl;

    public NativeLinkLayer(String url) {
        mUrl = url;
    }

    /**
     * Always true: with no bounds given, every point of the ad hits the link.
     */
    public boolean pointIntersects(Point point) {
        return true;
    }

    public String getURL() {
        return mUrl;
    }
}

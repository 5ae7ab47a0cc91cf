package fi.selbenix.ads;

/**
 * A layer of a native ad that shows content; it is disposed when the ad view goes away.
 */
interface NativeContentLayer {
    /**
     * Release here whatever the layer holds.
     */
    void dispose();
}

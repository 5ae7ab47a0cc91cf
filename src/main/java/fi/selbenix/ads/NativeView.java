/*
 * Builds a layered native ad view from a JSON config. Each entry in the "layers" array becomes
 * either a full-size color or image child view, or an invisible link region used only for tap
 * hit-testing. Content layers are stacked in config order, so later ones draw over earlier ones. A
 * gesture detector turns confirmed single taps into view-local points and matches them against the
 * link regions, sending the first hit's URL to the Listener. The owner calls dispose to release
 * the content layers.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {
    /**
     * Receives the URL of the link region a confirmed tap hits; it is used without a null check,
     * so the constructor needs a non-null listener.
     */
    private final Listener mListener;

    private final GestureDetectorCompat mGestureDetector;
    /**
     * Link regions are kept out of the view tree and draw nothing; only processTap reads them, in
     * the order they appeared in the config.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();
    /**
     * Every content layer that was added as a child view, kept so dispose and onLayout can reach
     * it.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();

    public NativeView(Context context, Ad ad, JSONObject json, Listener listener, Executor executor) {
        super(context);

        mListener = listener;

        // A single tap is confirmed only once a double tap is ruled out, so a link opens after
        // that delay; the event coordinates are already relative to this view.
        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int x = (int)e.getX();
                int y = (int)e.getY();
                processTap(new Point(x, y));
                performClick();
                return true;
            }
        });

        setupLayers(ad, json, executor);
        setupTapListener();
    }

    private void addColorLayer(JSONObject json) {
        try {
            JSONObject colorJson = json.getJSONObject("color");

            // Channel values are expected in 0..1; out-of-range values are only logged, and the
            // color is still built from them.
            double red = colorJson.getDouble("red");
            if (red < 0 || red > 1) {
                Log.error("Invalid red value: " + red);
            }

            double green = colorJson.getDouble("green");
            if (green < 0 || green > 1) {
                Log.error("Invalid green value: " + green);
            }

            double blue = colorJson.getDouble("blue");
            if (blue < 0 || blue > 1) {
                Log.error("Invalid blue value: " + blue);
            }

            // Opacity is read from the layer object itself, not from the nested "color" object.
            double opacity = json.getDouble("opacity");
            if (opacity < 0 || opacity > 1) {
                Log.error("Invalid opacity value: " + opacity);
            }

            // Packs ARGB into one int by scaling each channel to 0..255 and truncating; e.g.
            // opacity 1, red 1, green 0.5, blue 0 gives 255, 255, 127, 0, which is 0xFFFF7F00.
            int color = ((int)(opacity * 255) << 24) + ((int)(red * 255) << 16) + ((int)(green * 255) << 8) + ((int)(blue * 255) << 0);

            addContentLayer(new NativeColorLayer(getContext(), color));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * Adds the layer as a child that fills this view and records it; layers that are not Views are
     * logged and dropped, so they are neither shown nor disposed.
     */
    private void addContentLayer(NativeContentLayer layer) {
        if (!(layer instanceof View)) {
            Log.warn("Only view content layers are supported.");
            return;
        }

        View view = (View) layer;

        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

        mContentLayers.add(layer);
    }

    private void addImageLayer(JSONObject json, Ad ad, Executor executor) {
        try {
            // Stays 1 (aspect-fill) when the key is missing or holds any value other than
            // aspect-fit.
            int scaleType = 1; // aspect-fill
            if (json.has("scaleType")) {
                String scaleTypeString = json.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeString)) {
                    scaleType = 0; // aspect-fit
                }
                else if (!"aspect-fill".equals(scaleTypeString)) {
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeString + ", using aspect-fill");
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            String imageName = json.getString("image");
            // The image name is resolved against the ad's directory; a missing "image" key throws
            // and drops the whole layer.
            String imagePath = new File(ad.getDir(), imageName).getAbsolutePath();

            // Orientation codes passed on: 0 when unset or unrecognised, 1 for portrait, 2 for
            // landscape.
            int requiredOrientation = 0; // none
            if (json.has("requiredOrientation")) {
                String requiredOrientationString = json.getString("requiredOrientation");
                if ("landscape".equals(requiredOrientationString)) {
                    requiredOrientation = 2;
                }
                else if ("portrait".equals(requiredOrientationString)) {
                    requiredOrientation = 1;
                }
                else {
                    Log.warn("Unsupported required orientation type - " + requiredOrientationString + ", using none as default");
                }
            }

            addContentLayer(new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, executor));
        } catch (JSONException e) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(JSONObject json) {
        try {
            String url = json.getString("url");

            mLinks.add(new NativeLinkLayer(url));
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    /**
     * Checks link regions in config order and opens only the first one containing the tap, so
     * overlapping links resolve to the earliest.
     */
    private void processTap(Point tap) {
        for (NativeLinkLayer link : mLinks) {
            if (link.pointIntersects(tap)) {
                openURL(link.getURL());
                break;
            }
        }
    }

    /**
     * A JSONException from the array or from reading an entry's type stops the loop but keeps the
     * layers already added; errors inside one layer's config are caught by that layer's helper,
     * and the loop continues.
     */
    private void setupLayers(Ad ad, JSONObject json, Executor executor) {
        try {
            JSONArray layers = json.getJSONArray("layers");

            for (int i = 0; i < layers.length(); ++i) {
                JSONObject layer = layers.getJSONObject(i);
                String type = layer.getString("type");

                if ("color".equals(type)) {
                    addColorLayer(layer);
                }
                else if ("image".equals(type)) {
                    addImageLayer(layer, ad, executor);
                }
                else if ("link".equals(type)) {
                    addLinkLayer(layer);
                }
                else {
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException error) {
            Log.error("Bad native ad config");
        }

        // Runs even after a parse failure, so any layers added so far get measured and laid out.
        requestLayout();
    }

    public void dispose() {
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
    }

    /**
     * After the normal FrameLayout pass, image layers also get this view's bounds in local
     * coordinates, from (0,0) to its width and height.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                ((NativeImageLayer) layer).layout(0, 0, right - left, bottom - top);
            }
        }

    }

    private void openURL(String url) {
        mListener.onLinkClicked(url);
    }

    /**
     * Returning true consumes the events this listener sees, including ACTION_DOWN, so the gesture
     * detector receives the full sequence it needs to recognise a tap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTapListener() {
        setOnTouchListener((view, motionEvent) -> {
            mGestureDetector.onTouchEvent(motionEvent);
            return true;
        });
    }

    public interface Listener {
        void onLinkClicked(String url);
    }

}

/*
 * Holds a width and height pair as floats, with JSON round trip through BaseModel, exact value
 * equality, uniform scaling and conversion to integer sizes. scaleToFitInSize computes an
 * aspect-preserving fit inside given bounds, and it uses doubleCompare to decide whether the
 * bounds themselves are a closer answer than the rounded fit.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Size extends BaseModel {
    public float width   = 0f;
    public float height  = 0f;

    public Size() {}

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Size)) return false;

        Size other = (Size) object;

        // Exact float comparison, so sizes that differ by any fraction are unequal.
        return (other.width == width) && (other.height == height);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance directly, so it never actually throws.
        return new Size(width, height);
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        json.put("width", width);
        json.put("height", height);

        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("width");
        keys.add("height");
        return keys;
    }

    public Size scaleToFitInSize(Size bounds) {
        return scaleToFitInSize(bounds.width, bounds.height);
    }

    @Override
    public String toString() {
        return "{ " + width + ", " + height + " }";
    }

    public Size copy() {
        return new Size(width, height);
    }

    public Size scale(float factor) {
        return new Size(width * factor, height * factor);
    }

    /**
     * Casting truncates toward zero; for example, 10.9 by 20.2 becomes 10 by 20.
     */
    public IntSize getIntSize() {
        return new IntSize((int) width, (int) height);
    }

    /**
     * Example: 1000x1500 in bounds 800x1000 gives ratios 0.8 and 0.667, so the factor is 0.667,
     * height takes the bound 1000, and width rounds to 667. That makes 667x1000.
     */
    public Size scaleToFitInSize(double boundsWidth, double boundsHeight) {

        double widthRatio = boundsWidth / width;
        double heightRatio = boundsHeight / height;

        double scaleFactor = Math.min(widthRatio, heightRatio);

        Size result = new Size();

        // The smaller ratio decides which side fills its bound exactly; the other side is rounded
        // to a whole pixel and capped at its bound. Equal ratios take the else branch.
        if (widthRatio < heightRatio) {
            result.width = (float) boundsWidth;
            result.height = (int) Math.min(Math.round(height * scaleFactor), boundsHeight);
        } else {
            result.width = (int) Math.min(Math.round(width * scaleFactor), boundsWidth);
            result.height = (float) boundsHeight;
        }

        // Rounding can leave the result up to a pixel short of the bounds; use the bounds
        // themselves when their aspect ratio is closer to the original one.
        double resultAspect = (double)result.height / (double)result.width;
        double originalAspect = (double)height / (double)width;
        double boundsAspect = boundsHeight / boundsWidth;

        double boundsAspectError = Math.abs(boundsAspect - originalAspect);
        double resultAspectError = Math.abs(resultAspect - originalAspect);

        // True only when both sides are within one pixel of the bounds. In the 667x1000 example
        // width misses by 133, so the fit is returned.
        boolean resultNearlyFillsView = doubleCompare(result.height, boundsHeight, 1.0, true) && doubleCompare(result.width, boundsWidth, 1.0, true);

        if (resultNearlyFillsView && boundsAspectError < resultAspectError) {
            return new Size((float) boundsWidth, (float) boundsHeight);
        }

        return result;
    }

    /**
     * With shouldBeLess true, returns whether a and b are at most precision apart; otherwise,
     * whether they are farther apart.
     */
    public static boolean doubleCompare(double a, double b, double precision, boolean shouldBeLess) {
        double difference = Math.abs(a - b);
        if (shouldBeLess) {
            return (difference <= precision);
        }else {
            return (difference > precision);
        }
    }

    public Size(Size other) {
        width = other.width;
        height = other.height;
    }

    public boolean equals(int width, int height) {
        return (this.width == width) && (this.height == height);
    }

    @Override
    public int hashCode() {
        // Equal sizes truncate to the same ints, so they hash alike, as equals requires.
        return (int)width | (int)height;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // Both sides are read through getInt.
        this.width = json.getInt("width");
        this.height = json.getInt("height");
    }

    public static Size sizeFromRect(Rect rect) {
        return new Size(rect.width(), rect.height());
    }
}

/*
 * Mutable width and height pair that can be scaled to fit a bound, compared, hashed and sent
 * through an Android Parcel.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper for keeping width and height in same object, and doing calculations with those.
 */
public class IntSize implements Parcelable {
    public int width;
    public int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Fits source inside maxSize and keeps its aspect ratio, checking width first, then height,
     * with int casts truncating. Example: 2000x1000 in 1000x800 gives 1000x500; 400x1600 in
     * 1000x800 gives 200x800. A size already inside the bound is copied unchanged. Source is read
     * into locals first, so result may be the same object as source.
     */
    public static void scaleSizeToMaxSize(IntSize source, IntSize maxSize, IntSize result) {
        int width = source.width;
        int height = source.height;
        int maxWidth = maxSize.width;
        int maxHeight = maxSize.height;
        
        if(width > maxWidth) {
            height = (int) ((float) (height * maxWidth) / width);
            width = maxWidth;
        }
        if(height > maxHeight) {
            width = (int) ((float) (width * maxHeight) / height);
            height = maxHeight;
        }

        result.setSize(width, height);
    }

    /**
     * Compares against raw values without allocating an IntSize; this overloads equals rather than
     * overriding it.
     */
    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    public boolean equals(int otherWidth, int otherHeight) {
        if (width != otherWidth) return false;
        if (height != otherHeight) return false;
        return true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public IntSize copy() {
        return new IntSize(width, height);
    }

    @Override
    public String toString() {
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public int hashCode() {
        // Uses both fields, so equal sizes hash equally; for example, 1920x1080 gives 192001080.
        return height + width * 100000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class match means a subclass instance never equals a plain IntSize.
        if (o == null || getClass() != o.getClass()) return false;

        IntSize intSize = (IntSize) o;

        if (width != intSize.width) return false;
        return height == intSize.height;
    }

    // region Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads width and then height.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public IntSize(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<IntSize> CREATOR = new Parcelable.Creator<IntSize>() {
        @Override
        public IntSize createFromParcel(Parcel source) {
            return new IntSize(source);
        }

        @Override
        public IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };

    // endregion
}

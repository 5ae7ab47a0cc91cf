package fi.selbenix.common;

/**
 * Helper enum for representing either of vertical (portrait) or horizontal (landscape) orientations.
 */
public enum Orientation {
    INVALID,
    PORTRAIT,
    LANDSCAPE;

    /**
     * These stored integer values must stay stable; enum ordinals are not used because INVALID
     * takes ordinal 0.
     */
    private static final int INT_PORTRAIT = 1;
    private static final int INT_LANDSCAPE = 2;

    /**
     * Return {@link #PORTRAIT} if {@code intOrientation} is 1, {@link #LANDSCAPE} if it's 2, and {@link #INVALID} if it's anything else.
     */
    public static Orientation fromInt(int intOrientation) {
        if (intOrientation == INT_PORTRAIT) {
            return PORTRAIT;
        } else if (intOrientation == INT_LANDSCAPE) {
            return LANDSCAPE;
        } else {
            return INVALID;
        }
    }

    /**
     * Returns {@link #LANDSCAPE} for {@link #PORTRAIT} and vice versa.
     */
    public Orientation getOtherOrientation() {
        if (!this.isValid()) {
            throw new IllegalStateException("INVALID orientation doesn't have other orientation");
        } else {
            if (this == PORTRAIT) {
                return LANDSCAPE;
            } else {
                return PORTRAIT;
            }
        }
    }

    /**
     * Convert the orientation to an integer.
     */
    public int toInt() {
        if (this == PORTRAIT) {
            return INT_PORTRAIT;
        } else if (this == LANDSCAPE) {
            return INT_LANDSCAPE;
        } else {
            // INVALID maps to 0, and fromInt(0) maps back to INVALID.
            return 0;
        }
    }

    /**
     * Return whether the orientation is valid, i.e. either {@link #PORTRAIT} or {@link #LANDSCAPE}.
     */
    public boolean isValid() {
        return this == PORTRAIT || this == LANDSCAPE;
    }
}

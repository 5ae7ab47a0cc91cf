/*
 * Packs an image's target (grid or page) and size (thumbnail or normal) into one int bit field,
 * with setters that keep each group to a single choice.
 */
package fi.selbenix.maggio.reader.util;

public class ImagePurpose
{
    /**
     * Target bits sit at 1 and 2 and size bits at 4096 and 8192, so the two groups never overlap.
     */
    public static final int FLAG_TARGET_GRID = 1;
    public static final int FLAG_TARGET_PAGE = 2;
    public static final int FLAG_SIZE_THUMBNAIL = 4096;
    public static final int FLAG_SIZE_NORMAL = 8192;

    public static boolean hasTarget(int flags, int flag) {
        // True when every bit of flag is set in flags; hasSize performs the same test.
        return (flags & flag) == flag;
    }

    public static boolean hasSize(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static int withTargetGrid(int flags) {
        // & binds tighter than |, so the other target bit is cleared before this one is set;
        // withTargetGrid(4098) gives 4097, keeping the size bit.
        return flags & ~FLAG_TARGET_PAGE | FLAG_TARGET_GRID;
    }

    public static int withTargetPage(int flags) {
        return flags & ~FLAG_TARGET_GRID | FLAG_TARGET_PAGE;
    }

    public static int withSizeThumbnail(int flags) {
        return flags & ~FLAG_SIZE_NORMAL | FLAG_SIZE_THUMBNAIL;
    }

    public static int withSizeNormal(int flags) {
        return flags & ~FLAG_SIZE_THUMBNAIL | FLAG_SIZE_NORMAL;
    }

    public static String toString(int flags) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("target: ");
        // Page wins over grid and thumbnail over normal when both are set; with neither, the slot
        // stays empty, so 0 prints as {target: , size: }.
        if (isTargetPage(flags)) {
            sb.append("page");
        } else if (isTargetGrid(flags)) {
            sb.append("grid");
        }
        sb.append(", size: ");
        if (isSizeThumbnail(flags)) {
            sb.append("thumbnail");
        } else if (isSizeNormal(flags)) {
            sb.append("normal");
        }
        sb.append("}");
        return sb.toString();
    }

    public static boolean isTargetGrid(int flags) {
        return hasTarget(flags, FLAG_TARGET_GRID);
    }

    public static boolean isTargetPage(int flags) {
        return hasTarget(flags, FLAG_TARGET_PAGE);
    }

    public static boolean isSizeThumbnail(int flags) {
        return hasSize(flags, FLAG_SIZE_THUMBNAIL);
    }

    public static boolean isSizeNormal(int flags) {
        return hasSize(flags, FLAG_SIZE_NORMAL);
    }
}

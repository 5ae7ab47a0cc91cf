/*
 * Lists the storage locations the app can use and converts them to and from fixed integer codes;
 * EXTERNAL is offered only when sdCardFilesDir finds a removable, non-emulated files directory.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * Explicit codes keep the integer form independent of declaration order.
     */
    private static final int INT_INTERNAL = 0;
    private static final int INT_EXTERNAL = 1;

    public static StorageOption[] availableStorageOptions(Context context) {
        File defaultSDCard = sdCardFilesDir(context);
        if (defaultSDCard == null) {
            return new StorageOption[] { INTERNAL };
        } else {
            return new StorageOption[] { INTERNAL, EXTERNAL };
        }
    }

    public static StorageOption enumValue(int value) {
        switch (value) {
            case INT_INTERNAL: return INTERNAL;
            case INT_EXTERNAL: return EXTERNAL;
            // Any code other than 0 or 1 throws.
            default: throw new IllegalArgumentException("Unknown value");
        }
    }

    /**
     * Returns the first app files directory that is on removable, non-emulated storage, or null if there is none.
     */
    public static File sdCardFilesDir(Context context) {
        // Entries can be null for a volume that is not currently available, and those are skipped.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            boolean removable;
            try {
                // An exception from either check counts as false, so a directory that cannot be
                // classified is never returned.
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (Exception e) {
                Log.warn(e);
                removable = false;
            }
            boolean emulated;
            try {
                emulated = Environment.isExternalStorageEmulated(dir);
            } catch (Exception e) {
                Log.warn(e);
                emulated = false;
            }
            if (removable && !emulated) {
                return dir;
            }
        }
        return null;
    }

    public int integerValue() {
        switch (this) {
            case INTERNAL: return INT_INTERNAL;
            case EXTERNAL: return INT_EXTERNAL;
            // Reached only if a constant is added without a matching case here.
            default: throw new IllegalStateException("Unknown value");
        }
    }
}

package fi.selbenix.maggio.library;

import android.content.Context;

import fi.joroistenlehti.R;
import fi.selbenix.common.Assertions;

public class LibraryDeployment {
    /**
     * @return true if preview build of the application.
     */
    public static boolean isPreview() {
        // Fixed to false, so preview-only paths are never taken in this build.
        return false;
    }

    /**
     * @param context The Android context.
     * @return the identifier to access the Sentry tracking webservice.
     */
    public static String getSentryId(final Context context) {
        return context.getString(R.string.m_sentry_id);
    }

    public static void setAssertDebugMode() {
        // Turns debug assertion handling off for this deployment.
        Assertions.setDebugBuild(false);
    }
}

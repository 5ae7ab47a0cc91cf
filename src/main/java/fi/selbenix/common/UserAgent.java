package fi.selbenix.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import fi.selbenix.common.interfaces.IUserAgent;
import fi.selbenix.common.urldownload.HeaderUtils;

/**
 * The User-Agent header value of the app's requests: app name and version, then the Android
 * version and device, e.g. "Reader/1.2.3 (Android 10; Google Pixel 3)". Reached by reflection
 * through INSTANCE, so it stays an enum.
 */
public enum UserAgent implements IUserAgent {
    INSTANCE;

    @Override
    public String getUserAgent(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
        // Stays null when the package can't be found, and then shows as "null" in the header.
        String versionName = null;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn(e);
        }
        // Spaces in the label become hyphens, so the name stays one token, e.g. "My Reader"
        // becomes "My-Reader/1.2.3". The ASCII conversion keeps the value usable as a header.
        return HeaderUtils.lossyConvertToAscii(label.toString().replace(' ', '-') + "/" + versionName
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")");
    }
}

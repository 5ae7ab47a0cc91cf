package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.CommonIntentLauncher;

/**
 * Hands URLs, videos and phone numbers from ads over to the system. Web URLs open in the app's
 * browser, or in the external browser for target "browser"; other schemes go to whatever app
 * handles them.
 */
class MraidSystemEvents {
    public static void openUrl(String url, String target, Context context) {
        // Only http: and https: go through the app's URL launcher. The prefix check is case
        // sensitive.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if ("browser".equals(target)) {
                CommonIntentLauncher.openUrlInExternalBrowser(url, context);
            } else {
                CommonIntentLauncher.openUrl(url, context);
            }
            return;
        }
        // Other schemes, e.g. mailto:, go to whatever app handles ACTION_VIEW for them.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    public static void openPhoneDialer(String url, Context context) {
        launch(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    public static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        launch(intent, context);
    }

    private static void launch(Intent intent, Context context) {
        // On Android, starting an activity from a non-Activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CommonIntentLauncher.launchIntent(intent, context);
    }

    private MraidSystemEvents() {
    }
}

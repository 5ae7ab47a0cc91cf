/*
 * Turns on StrictMode with every check for the calling thread and the VM, logging each violation.
 */
package fi.selbenix.maggio.reader.util;

import android.os.StrictMode;

import fi.selbenix.maggio.reader.IssueReadingActivity;

public class PlatformUtils
{
    private PlatformUtils() {
    }

    public static void enableStrictMode() {
        StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog();
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog();
        // Thread violations also flash the screen, and the VM policy reports once more than one
        // IssueReadingActivity instance is alive.
        threadPolicyBuilder.penaltyFlashScreen();
        vmPolicyBuilder.setClassInstanceLimit(IssueReadingActivity.class, 1);
        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }
}

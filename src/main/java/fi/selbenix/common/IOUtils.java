/*
 * Deletes directory trees, either directly while logging an IOException instead of throwing it, or
 * through LegacyAsyncTask with a fixed number of attempts and an optional callback once they end.
 */
package fi.selbenix.common;

import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * IO related utility methods.
 */
public class IOUtils {

    /**
     * Callback for the background variants; null is allowed and simply skipped.
     */
    public interface DeleteCompletion {
        void onDeletionCompleted();
    }

    private static final int DEFAULT_DELETE_TRY_COUNT = 3;

    private IOUtils() {
    }

    public static void deleteDirQuietly(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
            Log.verbose("directory deleted: " + dir);
        } catch (IOException e) {
            Log.warn("deleting directory failed, ignoring: " + dir, e);
        }
    }

    public static void deleteDirQuietlyInBackground(File dir, DeleteCompletion completion) {
        deleteDirQuietlyInBackground(dir, DEFAULT_DELETE_TRY_COUNT, completion);
    }

    /**
     * All tryCount attempts run, even after one succeeds: a failure stores the exception and
     * sleeps 200 ms, a success clears it, so the result reflects only the last attempt. With
     * tryCount 3 and fail, fail, succeed, null comes back and nothing is logged as an error.
     */
    public static void deleteDirQuietlyInBackground(final File dir, final int tryCount, final DeleteCompletion completion) {
        LegacyAsyncTask.asyncTask(
                () -> {
                    Exception exception = null;
                    for (int i = 0; i < tryCount; i++) {
                        try {
                            FileUtils.deleteDirectory(dir);
                            exception = null;
                            Log.verbose("directory deleted: " + dir);
                        } catch (Exception e) {
                            exception = e;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    return exception;
                },
                exception -> {
                    // The callback runs whether or not the last attempt failed.
                    if (exception != null) {
                        Log.error(exception);
                    }
                    if (completion != null) {
                        completion.onDeletionCompleted();
                    }
                    return null;
                }
        );
    }
}

/*
 * Persists the slot ad selector, its etag and a state string as files. Every disk access runs on
 * the background executor. Loads then hand their results to the completion on the main executor,
 * while saves give no completion. Whether a load sees an earlier save depends on the background
 * executor running tasks in order.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

class SlotAdFiles {
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;

    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    public interface AdSelectorLoadCompletion {
        void onComplete(String adSelector, String etag);
    }

    public interface StringLoadCompletion {
        void onComplete(String result);
    }

    public SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor, File adSelectorFile, File etagFile, File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;

        mAdSelectorFile = adSelectorFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    public void loadAdSelector(AdSelectorLoadCompletion completion) {
        Log.debug("Loading ad selector.");
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both files are read in the same background task, so the selector and etag arrive
                // together in one completion call.
                String adSelector = Helpers.loadStringFromDisk(mAdSelectorFile);
                String etag = Helpers.loadStringFromDisk(mEtagFile);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(adSelector, etag);
                    }
                });
            }
        });
    }

    public void loadState(StringLoadCompletion completion) {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    public void saveAdSelector(String adSelector, String etag) {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, adSelector);
        // A null etag skips the etag write, leaving any earlier etag file unchanged.
        if (etag != null) {
            saveString(mEtagFile, etag);
        }
    }

    public void saveState(String state) {
        Log.debug("Saving state.");
        saveString(mStateFile, state);
    }

    /**
     * Follows the same pattern as loadAdSelector, for a single file.
     */
    private void loadString(File file, StringLoadCompletion completion) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String state = Helpers.loadStringFromDisk(file);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(state);
                    }
                });
            }
        });
    }

    /**
     * Queues the write and returns at once; any failure is left to Helpers.saveStringToDisk, and
     * callers are not notified.
     */
    private void saveString(File file, String string) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(file, string);
            }
        });
    }
}

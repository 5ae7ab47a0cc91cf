package fi.selbenix.common;

import java.util.concurrent.Executor;

/**
 * An Executor decorator class that allows scheduled jobs to be canceled.
 */
public class CancelableExecutor implements Executor {

    private final Executor mExecutor;

    /**
     * Once set it is never cleared, so a canceled instance drops every later command too.
     */
    private boolean mCanceled;

    /**
     * Create a new CancelableExecutor wrapping a given Executor
     *
     * @param executor executor to wrap
     */
    public CancelableExecutor(Executor executor) {
        mExecutor = executor;
    }

    @Override
    public void execute(final Runnable command) {

        // Checked before scheduling so nothing new is queued after cancel.
        if (mCanceled) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time so commands queued before cancel are skipped.
                if (mCanceled) {
                    return;
                }

                command.run();
            }
        });
    }

    /**
     * Cancel all pending work scheduled with this instance.  Other clients of the
     * underlying executor will not be affected.
     */
    public void cancel() {
        mCanceled = true;
    }
}

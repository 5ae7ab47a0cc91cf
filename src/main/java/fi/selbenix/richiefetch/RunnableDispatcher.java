/*
 * Runs one of two fixed actions picked by taskId: 0 clears Fetch's temp and partial-download
 * folders, 3 invokes a Kotlin Function0, and any other id does nothing.
 */
package fi.selbenix.richiefetch;

import kotlin.jvm.functions.Function0;

// Shared runnable that picks the task to run by its id
public final class RunnableDispatcher implements Runnable {
    public final int taskId;
    /**
     * Its type must match taskId: a Fetch for 0 and a Function0 for 3, or the cast in run throws
     * ClassCastException.
     */
    public final Object target;

    public RunnableDispatcher(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                Fetch.deleteDownloadFolders((Fetch) this.target);
                return;
            case 3:
                ((Function0) this.target).invoke();
                return;
        }
    }
}

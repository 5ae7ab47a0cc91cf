package fi.selbenix.richiefetch;

// Shared runnable that picks the task to run by its id
public final class TaskDispatcher implements Runnable {
    public final int taskId;
    public final Object target;

    public TaskDispatcher(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Schedules the folder cleanup on Fetch's file-system executor rather than running
                // it on this queue.
                Fetch.cleanUpOnCompleteDownload((Fetch) this.target);
                return;
        }
    }
}

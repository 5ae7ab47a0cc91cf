/*
 * Schedules rendering operations for magazine issues, one at a time, and tells registered
 * listeners when an issue enters or leaves the set being rendered. Public calls post their work to
 * a private internal handler thread, which owns the issue and operation state; each operation then
 * runs on a second background thread and, when it finishes, posts back to the internal thread to
 * start the next one. Issue priority puts the issue being read first, then downloading issues
 * whose mandatory pages are still pending, then the remaining downloading issues. Within an issue,
 * operations are sorted by orientation, by distance to the visible pages and by intra-page
 * priority. Listener callbacks always run on the main thread.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.MaggioStandaloneAppDispatchRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RuleEngine {

    /**
     * Layout the reader shows; TOC_GRID and PAGES change how operations of the issue being read
     * are ordered, and UNKNOWN is the value until a mode is set.
     */
    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID,
    }

    // Only accessed on the main thread.
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();

    /**
     * Priority queues for each issue. Higher priority operations are at lower indexes in the ArrayList.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();

    /**
     * List of issue IDs. Higher priority issues come first in the LinkedHashSet.
     */
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();

    /**
     * ArrayList of currently downloading issues, ordered by insertion order.
     */
    private final ArrayList<String> mDownloadingIssues = new ArrayList<>();

    /**
     * Issues whose mandatory pages have been processed.
     */
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();

    /**
     * Currently executing operations.
     */
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();

    /**
     * The set maximum number of possible concurrent operations.
     */
    private final int mMaxConcurrentOperations;

    /**
     * Posts lifecycle notifications, so listeners only see the main thread.
     */
    private final Handler mMainThreadHandler;
    /**
     * Serializes all reads and writes of the issue and operation state; the private methods assert
     * they run on its thread.
     */
    private final Handler mInternalQueue;
    /**
     * Runs each Operation off both the main and internal threads, so a slow operation doesn't
     * delay scheduling.
     */
    private final Handler mOperationsBackgroundQueue;

    /**
     * Null while no issue is open; when set, startNextOperation only looks at this issue.
     */
    private String mCurrentlyReadingIssueID;

    private Orientation mCurrentOrientation;

    private ViewMode mViewMode;

    /**
     * Page indexes shown in the reader, stored as a private copy; while null or empty, operations
     * of the issue being read keep their current order.
     */
    private int[] mVisiblePages;

    /**
     * Each HandlerThread starts before its Looper is read, since the Handler needs that Looper.
     */
    public RuleEngine() {
        int priority = Process.THREAD_PRIORITY_BACKGROUND;

        HandlerThread thread = new HandlerThread(this.toString() + ".internal");
        thread.start();
        mInternalQueue = new Handler(thread.getLooper());

        HandlerThread operationsThread = new HandlerThread(this.toString() + ".operations");
        operationsThread.start();
        mOperationsBackgroundQueue = new Handler(operationsThread.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        // With a limit of one, at most one operation runs at a time.
        mMaxConcurrentOperations = 1;

        mViewMode = ViewMode.UNKNOWN;

        // setThreadPriority changes the calling thread, so it is posted to run on each worker
        // thread rather than called here.
        mInternalQueue.post(() -> Process.setThreadPriority(priority));
        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(priority));
    }

    /**
     * Appends the operation to its issue's queue, creating the queue on first use, then sorts the
     * whole queue with the rule for that issue and tries to start work. Example: the first
     * operation for issue A gets a new list holding only itself.
     */
    private void addOperationInternal(Operation operation) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        String issueID = operation.getIssueID();

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);

        if (operations == null) {
            operations = new ArrayList<Operation>();

            mOperationPriorityQueues.put(issueID, operations);
        }

        operations.add(operation);

        if (issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        startNextOperation();
    }

    /**
     * Ended issues are reported before started ones; each call sends one callback per issue.
     */
    private void notifyLifecycleListeners(final LinkedHashSet<String> started, final LinkedHashSet<String> ended) {
        for (String issueID : ended) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (String issueID : started) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    /**
     * Tells the lifecycle listeners that rendering began for the issue; runs on the main thread.
     */
    public static void processInput(RuleEngine engine, String issueID) {
        engine.notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
    }

    /**
     * Listeners whose referent has been garbage-collected are skipped; their stale references stay
     * in the list.
     */
    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID) {
        Assertions.assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID) {
        Assertions.assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Removes an issue from all data structures. Cancels all operations under this issue id.
     */
    private void removeIssue(final String issueID) {
        // Cancelling only sets a flag on each queued operation; tryStartingNextOperation and
        // startOperation check it before running anything.
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);

        if (operations != null) {
            for (Operation operation : operations) {
                operation.cancel();
            }
        }

        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    /**
     * Rebuilds the issue order and reports the difference from the previous order. Example:
     * reading R, downloading [A, B], mandatory pages of A done gives [R, B, A]; the later addAll
     * only appends A, because the set ignores B as a duplicate.
     */
    private void reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        LinkedHashSet<String> priorityList = new LinkedHashSet<>();
        if (mCurrentlyReadingIssueID != null) {
            priorityList.add(mCurrentlyReadingIssueID);
        }

        for (String issueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                priorityList.add(issueID);
            }
        }

        priorityList.addAll(mDownloadingIssues);

        // Set differences against the old list: issues present only in the new list have begun,
        // issues present only in the old one have ended.
        LinkedHashSet<String> addedIssues = new LinkedHashSet<>(priorityList);
        addedIssues.removeAll(mIssueIDPriorityList);

        LinkedHashSet<String> removedIssues = new LinkedHashSet<>(mIssueIDPriorityList);
        removedIssues.removeAll(priorityList);

        if (addedIssues.size() > 0 || removedIssues.size() > 0) {
            // The two sets are new local copies, so the posted task reads stable data after this
            // thread moves on.
            mMainThreadHandler.post(() -> notifyLifecycleListeners(addedIssues, removedIssues));
        }

        // The list is replaced, not changed in place, so the sets computed above stay valid.
        mIssueIDPriorityList = priorityList;
    }

    /**
     * Sorts the queue of the issue being read in place; new operations, visible pages and
     * orientation changes all re-run it.
     */
    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        if (operations == null || operations.size() == 0) {
            return;
        }
        if (mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        // Maps a page index to a rank; a smaller rank is processed sooner.
        final Function<Integer> f;

        if (mViewMode == ViewMode.TOC_GRID) {
            // Visible pages map to their position among the visible pages,
            // so they are processed in the order in which they are shown.

            f = new Function<Integer>() {
                @Override
                public Integer function(Integer pageIndex) {
                    // Example: visible [4, 5, 6, 7]: page 6 gives 2, page 10 gives 14 and page 1
                    // gives 5, so every hidden page comes after every visible one.
                    int f1 = -1;
                    for (int i = 0; i < mVisiblePages.length; i++) {
                        if (pageIndex == mVisiblePages[i]) {
                            f1 = i;
                            break;
                        }
                    }

                    if (f1 != -1) {
                        return f1;
                    } else {
                        // Everything outside what is currently displayed is
                        // mapped to larger values than the currently visible
                        // in order to deprioritize them.
                        return pageIndex + mVisiblePages.length;
                    }
                }
            };
        } else {
            // Each visible page maps to 0, every other page to its
            // distance to the nearest visible page, so pages closer
            // to what is visible are processed first.

            f = new Function<Integer>() {
                @Override
                public Integer function(Integer pageIndex) {
                    // Example: visible [4, 5]: page 5 gives 0, page 8 gives 3 and page 2 gives 2.
                    int minDiff = Integer.MAX_VALUE;

                    for (int visiblePage : mVisiblePages) {
                        if (pageIndex == visiblePage) {
                            return 0;
                        }

                        int diff = Math.abs(visiblePage - pageIndex);

                        if (diff < minDiff) {
                            minDiff = diff;
                        }
                    }

                    return minDiff;
                }
            };
        }

        Collections.sort(operations, new Comparator<Operation>() {
            @Override
            public int compare(Operation lhs, Operation rhs) {
                // A pair counts as a spread only when the issue uses the spread layout and at
                // least one of the two pages has an ad ID.
                boolean spread = false;

                if (lhs.getIssue().usesSpreadLayout()) {
                    spread = lhs.getPage().getAdID() != null ||
                            rhs.getPage().getAdID() != null;
                }

                // Process operations in the current orientation first, except for spreads.
                if (lhs.getOrientation() != rhs.getOrientation() && !spread) {
                    // With no orientation set, every operation whose orientation differs from its
                    // partner's is placed after it.
                    if (lhs.getOrientation() == mCurrentOrientation) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                // Always process landscape first when dealing with spreads.
                if (spread && lhs.getPageIndex() == rhs.getPageIndex()) {
                    if (lhs.getOrientation() == rhs.getOrientation()) {
                        return 0;
                    }

                    if (lhs.getOrientation() == Orientation.LANDSCAPE) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                int lhsF = f.function(lhs.getPageIndex());
                int rhsF = f.function(rhs.getPageIndex());

                int result = RuleEngine.compare(lhsF, rhsF);

                // In PAGES mode, when two different pages rank 0 and 1 (a visible page and its
                // neighbour), the page rank is ignored and intra-page priority decides. Example:
                // visible [5], pages 5 and 6 give 0 and 1, so their intra-page priorities are
                // compared.
                boolean pagesMode = mViewMode == ViewMode.PAGES;
                boolean manyZeroedPages = (pagesMode && lhs.getPageIndex() != rhs.getPageIndex() && Math.abs(lhsF - rhsF) == 1) && (lhsF == 0 || rhsF == 0);

                if (result != 0 && !(pagesMode && manyZeroedPages)) {
                    return result;
                } else {
                    return RuleEngine.compare(lhs.getIntraPagePriority(), rhs.getIntraPagePriority());
                }
            }
        });
    }

    /**
     * For an issue that is not being read, operations are ordered by page index from the first
     * page; with the non-negative page indexes used as ranks, page 0 ranks 0 and page 3 ranks 3.
     * Visible pages and orientation play no part.
     */
    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return;
        }

        final Function<Integer> f = new Function<Integer>() {
            @Override
            public Integer function(Integer pageIndex) {
                if (pageIndex == 0) {
                    return 0;
                } else {
                    return Math.abs(0 - pageIndex);
                }
            }
        };

        Collections.sort(operations, new Comparator<Operation>() {
            @Override
            public int compare(Operation lhs, Operation rhs) {
                return RuleEngine.compare(f.function(lhs.getPageIndex()), f.function(rhs.getPageIndex()));
            }
        });
    }

    /**
     * Does nothing while the number of running operations is at the limit; otherwise starts at
     * most one operation.
     */
    private void startNextOperation() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        // While an issue is being read, other issues get no operations, even if its queue is
        // empty.
        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID);
            return;
        }

        // Start operations for issues in priority order. If the issue has no operations, try the next one, and the next one until we find one with operations available.
        for (String issueID : mIssueIDPriorityList) {
            // Issues whose queues are missing or empty are passed over.
            if (startNextOperationForIssue(issueID)) {
                return;
            }
        }
    }

    /**
     * Starts an operation for the provided issue.
     *
     * @param issueID The ID of the issue.
     * @return Whether an operation was successfully started.
     */
    private boolean startNextOperationForIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        // Returns true when the queue had entries at entry, even if every entry turned out to be
        // cancelled and none started.
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);

        if (operations == null || operations.size() == 0) {
            return false;
        } else {
            // Keep trying to run the next operation, until we find one that can run (isCancelled = false)
            while (!tryStartingNextOperation(issueID)) {
            }

            return true;
        }
    }

    /**
     * Tries to start the next operation for the provided issue.
     *
     * @param issueID The ID of the issue.
     * @return Whether an operation was successfully started. If ex. no more operations exist, this
     * also returns true.
     */
    private boolean tryStartingNextOperation(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return true;
        }

        // Takes the head of the queue, which the sort placed at index 0; a cancelled head is
        // dropped without running.
        final Operation operation = operations.get(0);
        operations.remove(0);

        if (operation.isCancelled()) {
            return false;
        }

        // Counted as running before it is posted, so startNextOperation sees the slot as taken.
        mExecutingOperations.add(operation);

        if (operations.size() == 0) {
            // An emptied queue is removed from the map, so a later operation for the issue creates
            // a new queue.
            mOperationPriorityQueues.remove(issueID);
        }
        startOperation(operation);

        return true;
    }

    //
    // Public methods
    //

    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        // Held weakly, so registration does not keep a listener alive; the same listener can be
        // added more than once.
        mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
    }

    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        // Matches by identity, removing only the first reference that points to this listener.
        WeakReference<IssueRenderingLifecycleListener> foundReference = null;
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            if (listener == reference.get()) {
                foundReference = reference;
                break;
            }
        }

        if (foundReference != null) {
            foundReference.clear();
            mRenderingLifecycleListeners.remove(foundReference);
        }
    }

    /**
     * A way to tell the RuleEngine what is currently visible in the reader view.
     */
    public void setVisiblePages(int[] visiblePages) {
        // Copies the array before posting, so later changes made by the caller don't affect the
        // array stored on the internal thread.
        final int[] visiblePages_ = (int[]) visiblePages.clone();

        mInternalQueue.post(() -> {
            // Requires an issue to be open by the time the task runs.
            Assertions.assertTrue(mCurrentlyReadingIssueID != null);

            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[ ");
            for (int i = 0; i < visiblePages_.length; i++) {
                if (i > 0) {
                    stringBuilder.append(", ");
                }

                stringBuilder.append("" + visiblePages_[i]);
            }
            stringBuilder.append(" ]");

            Log.info("setVisiblePages '" + stringBuilder + "'.");

            mVisiblePages = visiblePages_;

            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    /**
     * Negative when lhs is smaller, zero when equal and positive when larger, which is what
     * Comparator needs.
     */
    private static int compare(int lhs, int rhs) {
        return lhs - rhs;
    }

    private void startOperation(final Operation operation) {
        // The operation is checked again here because it may be cancelled between leaving the
        // queue and running.
        mOperationsBackgroundQueue.post(() -> {
            try {
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (Exception e) {
                // Failures are logged and dropped, so the scheduler still goes on to the next
                // operation.
                Log.error("Operation failed", e);
            }

            // Bookkeeping returns to the internal thread, the only thread that touches
            // mExecutingOperations and the queues.
            mInternalQueue.post(() -> {
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }

    /**
     * Returns at once; queuing, sorting and starting happen later on the internal thread.
     */
    public void addOperation(final Operation operation) {
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    /**
     * Should be called when downloading an issue begins. It makes the issue
     * enter the priority list.
     */
    public void downloadBegan(final String issueID) {
        // Removing before adding moves a repeated issue to the end, so the list keeps the order of
        // each issue's latest start.
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);

            reprioritizeIssues();
        });
    }

    public void downloadDidEnd(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // Once removed here, the issue drops out of the next priority list, and listeners get
            // an end callback for it.
            mDownloadingIssues.remove(issueID);

            // Keep all data that is needed to render the issue that is currently being read.
            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                // Queues of the issue being read are kept when its download ends.
                removeIssue(issueID);
            }

            reprioritizeIssues();

            // Needed here because cancelled queues may be gone and a slot may now lead to another
            // issue.
            startNextOperation();
        });
    }

    public void mandatoryPagesProcessed(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // Moves the issue behind downloading issues whose mandatory pages are still pending;
            // adding it twice stores a duplicate entry.
            mIssuesWithMandatoryPagesProcessed.add(issueID);

            reprioritizeIssues();
        });
    }

    public void processingBegan(final String issueID) {
        // Posts to the main thread a runnable built with this engine, the issue ID and the number
        // 3.
        mMainThreadHandler.post(new MaggioStandaloneAppDispatchRunnable(this, issueID, 3));
    }

    public void setCurrentOrientation(final Orientation orientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");

            // A repeat of the current orientation skips the re-sort.
            if (mCurrentOrientation == orientation) {
                return;
            }

            mCurrentOrientation = orientation;

            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    public void setCurrentlyReadingIssue(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // Marking the issue processed and ensuring it has a queue keeps its data until
            // setCurrentlyReadingIssue(null) or a later download end.
            if (issueID != null) {
                mIssuesWithMandatoryPagesProcessed.add(issueID);

                if (mOperationPriorityQueues.get(issueID) == null) {
                    ArrayList<Operation> operations = new ArrayList<Operation>();
                    mOperationPriorityQueues.put(issueID, operations);
                }
            } else {
                if (mCurrentlyReadingIssueID != null) {
                    // Closing an issue drops its queued work only if it is no longer downloading;
                    // otherwise downloadDidEnd will drop it later.
                    if (!mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                        removeIssue(mCurrentlyReadingIssueID);
                    }
                }
            }

            mCurrentlyReadingIssueID = issueID;

            // The issue order is rebuilt before the queue is sorted and before the start attempt,
            // which reads mCurrentlyReadingIssueID to choose the issue.
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();

            startNextOperation();
        });
    }

    public void setViewMode(final ViewMode viewMode) {
        // Stored on the calling thread and read by the sort rule on the internal thread; it takes
        // effect the next time the queue is sorted.
        mViewMode = viewMode;
    }

    /**
     * One abstract method maps a value to a value of the same type; the private constructor means
     * only code inside RuleEngine can subclass it.
     */
    public abstract static class Function<T> {
        private Function() {
        }

        public abstract T function(T p);
    }
}

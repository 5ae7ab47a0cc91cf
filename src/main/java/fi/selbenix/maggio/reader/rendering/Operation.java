package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

/**
 * A unit of page work (rendering or processing) that the {@link RuleEngine} orders by issue, page
 * and orientation and runs on its background thread. The listener hears of the outcome on that
 * thread. A required operation failing fails its issue's processing.
 */
public abstract class Operation {

    public interface Listener {
        void operationDidFinish(Operation operation, Object output);

        void operationDidFailWithError(Operation operation, Exception error);
    }

    private final boolean mRequired;
    /**
     * This is volatile because cancel may be called from a thread other than the one running the
     * operation. Setting it doesn't stop run; doOperation has to check it.
     */
    private volatile boolean mCancelled;
    private Listener mListener;
    private Object mUserInfo;

    public Operation(boolean required) {
        mRequired = required;
    }

    public abstract String getIssueID();

    public abstract Issue getIssue();

    public abstract Page getPage();

    public abstract int getPageIndex();

    public abstract Orientation getOrientation();

    /**
     * Orders operations of the same page; lower runs first.
     */
    public abstract int getIntraPagePriority();

    public abstract OperationResults doOperation();

    public boolean isRequired() {
        return mRequired;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    /**
     * Does the work and reports the outcome to the listener.
     */
    public void run() {
        // run reads the results directly, so doOperation must return an instance.
        OperationResults results = doOperation();
        // Read once, so both branches report to the same listener.
        Listener listener = mListener;
        // Without a listener the outcome is dropped.
        if (listener == null) {
            return;
        }
        // A non-null error means failure, and the output is then not reported.
        if (results.getError() != null) {
            listener.operationDidFailWithError(this, results.getError());
        } else {
            listener.operationDidFinish(this, results.getOutput());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{ issueID='" + getIssueID()
                + "', pageIndex=" + getPageIndex() + ", orientation=" + getOrientation() + " }";
    }
}

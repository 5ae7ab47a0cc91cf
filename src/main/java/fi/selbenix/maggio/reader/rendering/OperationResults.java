package fi.selbenix.maggio.reader.rendering;

/**
 * The outcome of an {@link Operation}: either an output or an error.
 */
public class OperationResults {
    private final Object mOutput;
    private final Exception mError;

    /**
     * A null output still counts as success; only a non-null error marks failure.
     */
    public OperationResults(Object output) {
        mOutput = output;
        mError = null;
    }

    public OperationResults(Exception error) {
        mOutput = null;
        mError = error;
    }

    public Object getOutput() {
        return mOutput;
    }

    public Exception getError() {
        return mError;
    }
}

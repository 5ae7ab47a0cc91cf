package fi.selbenix.common;

/**
 * A boolean that a lambda or callback can change.
 */
public class MutableBoolean {
    /**
     * A plain field, not volatile. Threads that share it need their own synchronization.
     */
    private boolean mValue;

    public MutableBoolean(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }
}

package fi.selbenix.common;

/**
 * A box holding one value that a callee or a lambda can replace.
 */
public class Mutable<T> {
    private T mValue;

    /**
     * Starts with a null value.
     */
    public Mutable() {
    }

    public Mutable(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}

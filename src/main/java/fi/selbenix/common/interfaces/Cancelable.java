package fi.selbenix.common.interfaces;

/**
 * Something running that can be stopped; isCanceled stays true once cancel has been called.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}

/*
 * Counts the holders of one object, starting at 1. retain adds a holder and release removes one.
 * When the count reaches zero, release calls the listener's onFree once with the object. After
 * that, getObject, retain and release all throw IllegalStateException, so a freed object cannot be
 * revived.
 */
package fi.selbenix.maggio.reader.cache;

import fi.selbenix.common.Log;

public class ReferenceCount<T> {

    public interface ReferenceCountListener<T> {
        void onFree(ReferenceCount<T> ref, T object);
    }

    private final T mObject;
    private final ReferenceCountListener<T> mReferenceCountListener;
    private int mReferenceCount;

    public ReferenceCount(final T object, final ReferenceCountListener<T> referenceCountListener) {
        mObject = object;
        mReferenceCountListener = referenceCountListener;
        // The creator holds the first reference.
        mReferenceCount = 1;
    }

    public T getObject() {
        if (getReferenceCount() == 0) {
            throw new IllegalStateException("reference count has reached 0");
        }
        return mObject;
    }

    public synchronized void release() {
        if (mReferenceCount == 0) {
            throw new IllegalStateException("reference count is already 0");
        }

        --mReferenceCount;
        if (mReferenceCount == 0) {
            // The listener runs while this instance's lock is still held, and it sees a count of
            // zero.
            mReferenceCountListener.onFree(this, mObject);
        }
        Log.verbose("Reference count: " + mReferenceCount);
    }

    public synchronized void retain() {
        if (mReferenceCount == 0) {
            throw new IllegalStateException("reference count has already reached 0");
        }
        ++mReferenceCount;
        Log.verbose("Reference count: " + mReferenceCount);
    }

    public synchronized int getReferenceCount() {
        return mReferenceCount;
    }
}

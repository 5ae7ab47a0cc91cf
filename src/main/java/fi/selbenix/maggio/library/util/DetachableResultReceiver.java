package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

/**
 * A simple wrapper for {@link android.os.ResultReceiver} that can be
 * detachable from the receiving component.
 * <p>
 * Because {@link android.os.ResultReceiver} interfaces directly with
 * handlers, it can be cumbersome when receiving-component is expected to be
 * detached. This wrapper removes all binders from the contained
 * {@link android.os.ResultReceiver} link, only delivering a simple
 * {@link Receiver#onReceiveResult(int, android.os.Bundle)} callback.
 */
@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {
    /**
     * Weak, so a pending result never keeps the receiving component alive; null until setReceiver
     * is called.
     */
    private WeakReference<Receiver> mRef;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Throws NullPointerException if a result arrives before setReceiver has been called.
        final Receiver receiver = mRef.get();
        // Results arriving after the receiver was collected are dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Passing null detaches the current receiver; later results are ignored.
     */
    public void setReceiver(Receiver receiver) {
        if (mRef != null) {
            mRef.clear();
        }
        mRef = new WeakReference<>(receiver);
    }

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

}

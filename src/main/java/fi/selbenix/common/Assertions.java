/*
 * Provides threading checks that throw when run on, or off, the Android main thread, and a
 * condition check that throws in debug builds but otherwise logs its caller and notifies an
 * optional callback. Debug mode and the callback are static, process-wide settings, and the public
 * flag turns only the threading checks off.
 */
package fi.selbenix.common;

import android.os.Looper;

public class Assertions
{
    public static abstract interface AssertionCallback
    {
        public abstract void onAssertionFailure(AssertionError assertionError);
    }

    private static boolean sDebugBuild = false;
    private static AssertionCallback sAssertionCallback = null;

    public static boolean threadingAssertionsEnabled = true;

    public static void assertMainThread() {
        if (!threadingAssertionsEnabled) {
            return;
        }
        Thread currentThread = Thread.currentThread();
        // Compares loopers, not threads: only the main thread has the main looper, and a thread
        // without a looper gets null, so it fails here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " + currentThread.getName());
        }
    }

    public static void assertNotMainThread() {
        if (!threadingAssertionsEnabled) {
            return;
        }
        Thread currentThread = Thread.currentThread();
        // A background thread with no looper gets null here and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " + currentThread.getName());
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            AssertionError assertionError = new AssertionError();
            // Debug builds throw at once, so logging and the callback run only in other builds.
            if (sDebugBuild) {
                throw assertionError;
            }

            // Index 3 is the caller of assertTrue.
            StackTraceElement[] elems = Thread.currentThread().getStackTrace();
            StackTraceElement caller = elems[3];
            Log.error("Assertion failure at: " + caller.toString());

            // Reads the static field once so the null check and the call see the same callback.
            AssertionCallback assertionCallback = sAssertionCallback;
            if (assertionCallback != null) {
                assertionCallback.onAssertionFailure(assertionError);
            }
        }
    }

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }

    public static void setAssertionCallback(AssertionCallback assertionCallback) {
        sAssertionCallback = assertionCallback;
    }
}

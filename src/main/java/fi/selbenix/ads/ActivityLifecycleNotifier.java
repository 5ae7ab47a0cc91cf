package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when one activity is destroyed. It registers for the application's activity lifecycle
 * callbacks when built; call stopListeningForActivityLifecycleCallbacks when no longer needed.
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    /**
     * The application keeps this reference through its callback list until the notifier
     * unregisters.
     */
    private final Activity mActivity;

    public ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        // Registering in the constructor means every instance listens from the start; it stays
        // registered until the activity is destroyed or stopListeningForActivityLifecycleCallbacks
        // is called.
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Called when the activity given to the constructor is destroyed.
     */
    public abstract void onActivityDestroyed();

    public void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The application reports every activity here; only the one given to the constructor
        // counts.
        if (activity == mActivity) {
            // Unregistering comes first, so the notifier is off the application's list even if the
            // subclass hook throws.
            stopListeningForActivityLifecycleCallbacks();
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}

package fi.selbenix.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A class for monitoring and reacting to changes in the lifecycle state of an Application.
 * <p>
 * onAppToForeground() is called when an activity is resumed while the app is considered to be in
 * the background, and onAppToBackground() is called when the app's UI is hidden.
 * <p>
 * You should always call stopListeningForApplicationLifecycleCallbacks() when you no longer need to listen to the
 * lifecycle callbacks.
 */
public class ApplicationLifecycle implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    /**
     * Receives background and foreground transitions, at most once each in turn, because both are
     * guarded by mAppInBackground.
     */
    public interface Callbacks {
        /**
         * Called when the application is moved from foreground to background.
         */
        void onAppToBackground();

        /**
         * Called when the application is moved from background to foreground.
         */
        void onAppToForeground();
    }

    private final Application mApplication;
    private final Callbacks mCallbacks;
    /**
     * Starts true so that the first resumed activity reports onAppToForeground.
     */
    private boolean mAppInBackground = true;

    /**
     * Creates a new instance and registers it for the application's lifecycle callbacks.
     *
     * @param application the application instance to monitor
     * @param callbacks callbacks notified when the application moves between background and foreground
     */
    public ApplicationLifecycle(Application application, Callbacks callbacks) {
        mApplication = application;
        mCallbacks = callbacks;

        // Registering here means the instance starts listening as soon as it is built and keeps
        // being called until stopListeningForApplicationLifecycleCallbacks runs.
        application.registerComponentCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Causes this instance to stop listening for application lifecycle callbacks.
     */
    public void stopListeningForApplicationLifecycleCallbacks() {
        // Both registrations made in the constructor must be undone, or the Application keeps
        // calling this instance.
        mApplication.unregisterComponentCallbacks(this);
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * @return true if the app is in the background, otherwise false
     */
    public boolean appIsInBackground() {
        return mAppInBackground;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No-op, required by the ComponentCallbacks2 interface.
    }

    @Override
    public void onLowMemory() {
        // No-op, required by the ComponentCallbacks2 interface.
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher trim level mean no UI is visible, so any of them
        // counts as going to the background. The flag check stops a second trim from raising a
        // duplicate callback.
        if (level >= TRIM_MEMORY_UI_HIDDEN && !mAppInBackground) {
            mAppInBackground = true;
            mCallbacks.onAppToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resume after going to the background notifies. Later activity switches
        // inside the app set no flag and send no callback.
        if (mAppInBackground) {
            mAppInBackground = false;
            mCallbacks.onAppToForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No-op, required by the Application.ActivityLifecycleCallbacks interface.
    }

}

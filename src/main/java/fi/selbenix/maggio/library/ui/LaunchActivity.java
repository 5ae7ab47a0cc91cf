/*
 * Entry screen that shows a splash or default layout while the shared MaggioStandalone singleton
 * initializes, then hands off to the library screen and finishes. onCreate picks the path. A
 * received JWT or a missing SD card shows a blocking alert. An unauthenticated or unconfigured
 * preview build goes to sign-in or the account picker. Otherwise the activity registers for app
 * state changes and launch progress. Every handoff goes through startLibraryActivity, called from
 * onCreate, onResume, the state callbacks and the external login callback; its flags let the
 * library start at most once, and only when the app state is OK and no login is pending.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.joroistenlehti.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;

public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener, AppLaunchLogListener {
    /**
     * While this is false, onLogChanged drops every message, so launch log lines never reach the
     * error label.
     */
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;
    private final @NonNull LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final @NonNull MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;
    private TextView mConnectionErrorLabel;
    private ProgressBar mLaunchProgressBar;
    /**
     * Created in onCreate and given to the login handler; its app config goes into the intent that
     * starts the library screen.
     */
    public @NonNull UserProfile mUserProfile;
    public @NonNull ExternalUrlLoginHandler mExternalUrlLoginHandler;

    /**
     * Set just before the library screen is started, so later calls from onResume, state callbacks
     * or the login callback do nothing.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set when the JWT or missing-SD-card alert is shown; it blocks the library start for the rest
     * of this activity's life.
     */
    private boolean mShouldNotStartApp = false;
    /**
     * True while the launch intent carries an external login still being handled; the start then
     * waits for the login handler's callback.
     */
    private boolean mWaitForLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LatestNotificationTypeHolder.INSTANCE.clear();

        // getIdentifier returns 0 when no drawable by that name exists in the package, so the
        // custom splash layout is used only when the app supplies the logo.
        if (getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName()) != 0) {
            // Splash image available, let's use custom layout
            setContentView(R.layout.m_custom_activity_launch);

            AppCompatImageView imageView = findViewById(R.id.m_splash_logo_image_view);
            View backgroundView = findViewById(R.id.m_splash_background_view);
            // The background color is optional; without it the layout's own background stays.
            int colorId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (colorId != 0) {
                backgroundView.setBackgroundColor(ContextCompat.getColor(this, colorId));
            }

            int drawableId = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
            imageView.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
        } else {
            // Use default launch activity
            setContentView(R.layout.m_activity_launch);
        }

        // Runs before any listener is registered, so a launcher start on top of an existing task
        // just closes this screen.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);

        MaggioStandalone maggio = MaggioStandalone.INSTANCE;
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);
        // When the external login finishes, the wait is lifted and the start is retried with
        // fromLogin set; it still runs only if the app state is OK.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(this, mUserProfile, (result) -> {
            mWaitForLogin = false;
            startLibraryActivity(true);
            Log.info("start from external login");
            return null;
        });

        // The branches are exclusive, and only the last one registers for state changes, so the
        // alert and preview paths get no initialization callbacks.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (maggio.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else if (LibraryDeployment.isPreview() && (mUserProfile.getAppConfig() == null || !mUserProfile.isAuthenticated())) {
            // start preview Account picker or sign-in
            startPreviewInitialActivity();
        } else {
            maggio.addAppStateListener(this);
            // If the intent holds a login, the start is left to the login callback; otherwise it
            // is tried now and again from onAppReadyToLaunch if the state is not yet OK.
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            if (!mWaitForLogin) {
                startLibraryActivity();
            }
        }
    }

    @Override
    public void onDestroy() {
        MaggioStandalone maggio = MaggioStandalone.INSTANCE;
        // Unregisters from both singletons so they stop calling back into a destroyed activity.
        maggio.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate may already have called finish, in which case no start is attempted.
        if (isFinishing()) {
            return;
        }

        // Retries the start on each resume; once the library has started, the guards in
        // startLibraryActivity make further calls do nothing.
        startLibraryActivity();
    }

    @Override
    public void onAppStateChanged(AppState state, String errorCode) {
        // Only OK and RECOVERABLE_ERROR lead to action; the other states are only logged.
        switch (state) {
            case OK:
                onAppReadyToLaunch();
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed(errorCode);
                break;
            case UNINITIALIZED:
            case SD_CARD_MISSING:
            case WAITING:
                Log.warn("Unexpected state: " + state);
                break;
        }
    }

    public void onAppReadyToLaunch() {
        // The login intent is checked again here, so a pending external login still holds back the
        // start once the app is ready.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    public void onAppInitializationFailed(String errorCode) {
        // The label is looked up in onCreate, so this callback relies on onCreate having run past
        // the early finish.
        Assertions.assertTrue(mConnectionErrorLabel != null);

        // A missing code is shown as the code of LaunchError.UNKNOWN.
        if (errorCode == null) {
            errorCode = LaunchError.UNKNOWN.getCode();
        }

        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorCode));

        // Preview deployments still try to start the library after an error; the usual checks in
        // startLibraryActivity apply.
        if (LibraryDeployment.isPreview()) {
            startLibraryActivity();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(String message) {
        if (DISPLAY_LAUNCH_PROGRESS_ON_SCREEN) {
            runOnUiThread(() -> appendLogLine(message));
        }
    }

    @Override
    public void onStepCompleted(int step) {
        Assertions.assertTrue(mLaunchProgressBar != null);

        runOnUiThread(() -> {
            // Progress only moves forward: with the bar at 3, a late step 2 is ignored and step 5
            // moves it to 5. The animated setter needs API 24.
            if (mLaunchProgressBar.getProgress() < step) {
                if (Build.VERSION.SDK_INT >= 24) {
                    mLaunchProgressBar.setProgress(step, true);
                } else {
                    mLaunchProgressBar.setProgress(step);
                }
            }
        });
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    private void startLibraryActivity(Boolean fromLogin) {
        // All four conditions must hold: no pending login, not yet started, no blocking alert, and
        // the shared state is OK.
        if (!mWaitForLogin && !mLibraryActivityStarted && !mShouldNotStartApp && mMaggioStandalone.getState() == AppState.OK) {
            // The flag and the listener removal come before startActivity, so no further state
            // change can start a second library screen.
            mLibraryActivityStarted = true;
            mMaggioStandalone.removeAppStateListener(this);

            onLogChanged("Starting Library Activity");

            startActivity(LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), mUserProfile.getAppConfig(), fromLogin));

            finish();
        }
    }

    private void appendLogLine(String line) {
        mConnectionErrorLabel.setText(mConnectionErrorLabel.getText() + "\n" + line);
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private boolean shouldPreventLibraryActivityStart() {
        // Only an instance that is not the task root can be a repeated launcher start; a root
        // instance always continues.
        if (isTaskRoot()) {
            return false;
        }

        // A launcher start on top of an existing task must not start the library again.
        String intentAction = getIntent().getAction();
        return getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Both the button and cancelling the dialog end the process with System.exit(0), so the app
     * does not continue past this alert.
     */
    private static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message))
            .setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), (dialog, which) -> {
                System.exit(0);
            })
            .setOnCancelListener((DialogInterface dialog) -> {
                System.exit(0);
            })
            .create()
            .show();
    }

    @VisibleForTesting
    public static void setStorageLocationToInternal(UserProfile profile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(profile, StorageOption.INTERNAL, activity);
    }

    private static void showStorageLocationChangeAlert(
        UserProfile mUserProfile,
        Activity activity,
        LocaleContext localeContext
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Confirming and cancelling do the same thing, both switching storage to internal, so the
        // alert offers no way to keep the SD card option.
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title))
            .setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message))
            .setPositiveButton(
                localeContext.getString(R.string.ui_neutral_button_title),
                (dialog, which) -> setStorageLocationToInternal(mUserProfile, activity)
            )
            .setOnCancelListener(dialog -> setStorageLocationToInternal(mUserProfile, activity))
            .create()
            .show();
    }

    private void startAccountPickerActivity() {
        startActivity(new Intent(this, AccountPickerActivity.class));
        finish();
    }

    private void startPreviewInitialActivity() {
        if (mUserProfile == null) {
            return;
        }

        // Unauthenticated users go to sign-in first; the account picker follows from
        // onActivityResult when sign-in succeeds.
        if (!mUserProfile.isAuthenticated()) {
            ActivityHelpers.startSignInForResult(this);
            return;
        }

        startAccountPickerActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK goes on to the account picker; any other result
        // leaves this screen as it is.
        if (requestCode != 1) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // Sign in process was cancelled by user
            return;
        }

        startAccountPickerActivity();
    }
}

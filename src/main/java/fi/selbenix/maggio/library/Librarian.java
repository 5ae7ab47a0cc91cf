/*
 * Central point for crash and error reporting through Sentry, plus small app-info lookups.
 * setUpCrashReportSystem is meant to run first: it initialises Sentry, tags the package name and
 * installs LibrarianErrorReporter as the shared ErrorReporting sink. That reporter routes every
 * report back into reportError. The version lookups read package info and fall back to fixed
 * strings, reporting the failure. Exceptions thrown by Sentry calls in addBreadcrumb and
 * reportError are swallowed, so reporting problems do not reach the caller.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.joroistenlehti.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

import java.util.ArrayList;
import java.util.Arrays;

public class Librarian {

    public static String getAuthorizationIdentifier(final Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    public static void setUpCrashReportSystem(final Application application) {
        // The release comes from the version name. For example, version name "3.1" gives
        // "standalone-android-3.1", and a failed lookup gives "standalone-android-1.0".
        String release = String.format("standalone-android-%s", getClientVersion(application));

        SentryAndroid.init(
                application,
                options -> {
                    options.setDsn(LibraryDeployment.getSentryId(application));
                    options.setEnableAutoSessionTracking(true);
                    options.setRelease(release);
                });
        // Done after init so the tag and the reporter below work with the configured client.
        Sentry.setTag("packageName", application.getPackageName());
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }

    public static void addBreadcrumb(final String message) {
        try {
            Sentry.addBreadcrumb(message);
        } catch (final Exception exception) {
            // Ignored.
        }
    }

    public static String getBuildVersion(final Context context) {
        try {
            // The integer versionCode is returned as a string, and callers get "1" if the package
            // lookup fails.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            reportError("could not get package info", exception);
            return "1";
        }
    }

    public static String getClientVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            reportError("could not get package info", exception);
            return "1.0";
        }
    }

    public static void reportError(final String message, final Throwable throwable) {
        reportError(message, throwable, null, null);
    }

    public static void reportError(
            final String message,
            final Throwable throwable,
            final String context,
            final Object extra
    ) {
        Log.error(message, throwable);
        try {
            Sentry.withScope(scope -> {
                // The fingerprint pairs the message with a fixed string, so events with the same
                // message text are grouped together.
                Sentry.setFingerprint(new ArrayList<>(Arrays.asList(message, "202208.5")));
                // Context is attached only when both a name and a value are given; if either is
                // null, it is skipped.
                if (context != null && extra != null) {
                    scope.setContexts(context, extra);
                }
                // With a throwable, the message is sent along with the exception; without one, a
                // plain message event is sent.
                if (throwable != null) {
                    Sentry.captureException(throwable, message);
                } else {
                    Sentry.captureMessage(message);
                }
            });
        } catch (final Exception exception) {
            // Ignored.
        }
    }

    /**
     * Adapter installed into RichieErrorReporting. Each overload forwards to reportError, and when
     * no separate message is given it uses the throwable's own message.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        /**
         * Private, so only code inside Librarian can create the instance, which happens in
         * setUpCrashReportSystem.
         */
        private LibrarianErrorReporter() {}

        @Override
        public void sendErrorReport(Throwable throwable) {
            reportError(throwable.getMessage(), throwable, null, null);
        }

        @Override
        public void sendErrorReport(Throwable throwable, String context, Object extra) {
            reportError(throwable.getMessage(), throwable, context, extra);
        }

        @Override
        public void sendErrorReport(String message) {
            reportError(message, null, null, null);
        }

        @Override
        public void sendErrorReport(String message, String context, Object extra) {
            reportError(message, null, context, extra);
        }

        @Override
        public void addBreadcrumb(String message) {
            Librarian.addBreadcrumb(message);
        }
    }

    private Librarian() {
        // static methods only
    }
}

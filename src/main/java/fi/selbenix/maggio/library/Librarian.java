/*
 * Routes error reports and breadcrumbs from the app and the common library to the local log and to
 * Sentry, and reads the app's own version info from the package manager. setUpCrashReportSystem
 * initializes Sentry with a release name built from getClientVersion, adds tags and storage
 * context, then installs LibrarianErrorReporter so reports made through RichieErrorReporting end
 * up in reportError. reportError always logs locally first, then checks the static
 * sRemoteReportingConfig rules before anything goes to Sentry.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Error reporting and app version helpers.
 */
public class Librarian {

    private Librarian() {
    }

    public static void reportError(String message, Throwable throwable) {
        reportError(message, throwable, null, null);
    }

    /**
     * Adds a breadcrumb carrying only the message to the current Sentry scopes, so it accompanies
     * later captured events; any exception from Sentry is swallowed so the caller is not
     * disturbed.
     */
    public static void addBreadcrumb(String message) {
        try {
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setMessage(message);
            Sentry.getCurrentScopes().addBreadcrumb(breadcrumb);
        } catch (Exception ignore) {
        }
    }

    public static String getAuthorizationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    /**
     * Returns the integer versionCode of the running app's own package as text, e.g. versionCode
     * 412 gives "412"; a failed lookup is reported and the fallback below is returned.
     */
    public static String getBuildVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1"; // dummy value
        }
    }

    public static String getClientVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1.0"; // dummy value
        }
    }

    /**
     * Logs an error and, if the remote reporting config accepts it, sends it to Sentry.
     *
     * @param message     short description of where and why the report is generated.
     * @param throwable   optional, if the error is triggered by an exception being caught.
     * @param contextKey  optional, key under which contextData is attached.
     * @param contextData optional, attached as context when contextKey is also given.
     */
    public static void reportError(String message, Throwable throwable, String contextKey, Object contextData) {
        Log.error(message, throwable);
        // The filter gets the current static rules, the reporter name "sentry", the message and
        // the context data; when it rejects the event, only a debug line is written and nothing
        // reaches Sentry.
        if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, contextData)) {
            Log.debug("Not sending message: " + message);
            return;
        }

        // Exceptions thrown while talking to Sentry are swallowed, so a reporting failure does not
        // throw back into the caller.
        try {
            // withScope works on a temporary scope, so the fingerprint and context set here apply
            // only to the event captured inside the callback, not to later reports.
            Sentry.getCurrentScopes().withScope(scope -> {
                // Sentry groups events by fingerprint, so reports with the same message fall into
                // one group whatever their stack traces; the second element is a fixed string
                // shared by every report.
                scope.setFingerprint(new ArrayList<>(Arrays.asList(message, "202602.25")));
                if (contextKey != null && contextData != null) {
                    scope.setContexts(contextKey, contextData);
                }

                // With a throwable, the exception is captured and the message appears only in the
                // fingerprint; without one, the message itself is sent at INFO level.
                if (throwable != null) {
                    Sentry.captureException(throwable, new Hint());
                } else {
                    Sentry.captureMessage(message, SentryLevel.INFO);
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets the rules that decide which events are sent to remote reporting.
     */
    public static void setRemoteReportingConfig(@NonNull Collection<RemoteReporting> config) {
        // Stores the given collection itself rather than a copy, so later changes the caller makes
        // to it affect filtering for every reportError call.
        sRemoteReportingConfig = config;
    }

    private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList<>();

    public static void setUpCrashReportSystem(Application application, StorageOption storageOption) {
        // With version name 3.2.1 this gives "standalone-android-3.2.1"; if the package lookup
        // fails, the "1.0" fallback is used instead.
        final String release = "standalone-android-" + Librarian.getClientVersion(application);
        SentryAndroid.init(application, new AndroidLogger(), options -> {
            options.setDsn(LibraryDeployment.getSentryId(application));
            options.setEnableAutoSessionTracking(true);
            options.setRelease(release);
        });
        Sentry.setTag("packageName", application.getPackageName());
        Sentry.setTag("storageLocation", storageOption.toString());

        // Record additional context
        var storageContext = new HashMap<String, String>();
        // Option names are joined with a comma and space, so two options A and B give "A, B".
        var availableStorageOptions = StorageOption.availableStorageOptions(application);
        var optionNames = new ArrayList<String>();
        for (var option : availableStorageOptions) {
            optionNames.add(option.toString());
        }
        storageContext.put("Available storage options", String.join(", ", optionNames));
        var sdCardDir = StorageOption.sdCardFilesDir(application);
        if (sdCardDir != null) {
            storageContext.put("SD card files dir", sdCardDir.getAbsolutePath());
        }

        // configureScope changes the current scope itself, unlike withScope in reportError, so the
        // storage context stays attached to every later event.
        Sentry.getCurrentScopes().configureScope(scope -> scope.setContexts("Storage info", storageContext));

        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }

    /**
     * Adapts the common ErrorReporting interface to Librarian's static methods; every send variant
     * ends in the four-argument reportError, so the same filtering and fingerprinting apply.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        private LibrarianErrorReporter() {
        }

        @Override
        public void addBreadcrumb(@NonNull String message) {
            Librarian.addBreadcrumb(message);
        }

        @Override
        public void sendErrorReport(@NonNull Throwable throwable) {
            // The exception's getMessage becomes both the report message and the fingerprint, and
            // it is null for exceptions created without a message.
            Librarian.reportError(throwable.getMessage(), throwable, null, null);
        }

        @Override
        public void sendErrorReport(@NonNull String message) {
            Librarian.reportError(message, null, null, null);
        }

        @Override
        public void sendErrorReport(@NonNull String message, @NonNull String contextKey, @NonNull Object contextData) {
            Librarian.reportError(message, null, contextKey, contextData);
        }

        @Override
        public void sendErrorReport(@NonNull Throwable throwable, @NonNull String contextKey, @NonNull Object contextData) {
            Librarian.reportError(throwable.getMessage(), throwable, contextKey, contextData);
        }
    }
}

/*
 * Startup screen that shows launch progress and waits until the app state is Ok and any
 * external-URL login has finished. It then starts the main activity with the launch intent's
 * extras and finishes itself. onCreate sets the locale, layout and splash logo, then subscribes to
 * launch steps and app state. State emissions, the login callback and onResume all call
 * startLibraryActivity, whose flag checks let it start the next activity at most once. A missing
 * SD card instead shows a dialog that moves storage to internal and keeps this instance from
 * starting the app.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.os.LocaleListCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.LifecycleOwnerKt;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.maggio.library.AppLaunchLogForwarder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneState;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.rxjava.disposables.CompositeDisposable;

import java.util.Locale;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity {

    private
    ProgressBar mLaunchProgressBar;

    private TextView mConnectionErrorLabel;

    private ExternalUrlLoginHandler mExternalUrlLoginHandler;

    private final @NonNull
    StandaloneState mStandaloneState;
    private final @NonNull UserProfile mUserProfile;
    private final @NonNull AppLaunchLogForwarder mAppLaunchLogForwarder;

    /**
     * Holds the launch-step and app-state subscriptions; it is disposed when the next activity
     * starts and in onDestroy, so no callback reaches a finished activity.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    /**
     * Set once the next activity has been started, so later state emissions or onResume calls do
     * not start it a second time.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set only when the SD card is missing; nothing here clears it, so this instance never starts
     * the next activity after the storage dialog.
     */
    private boolean mShouldNotStartApp = false;
    /**
     * True while checkLoginIntent reports a pending external login; the login handler's callback
     * clears it and retries the start.
     */
    private boolean mWaitForLogin = false;

    public LaunchActivity() {
        Provider provider = Provider.INSTANCE;

        mStandaloneState = provider.getStatic().getStandaloneState();
        mUserProfile = provider.getStatic().getUserProfile();
        mAppLaunchLogForwarder = provider.getStatic().getAppLaunchLogForwarder();
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Steps are posted to the UI thread before the progress bar is touched. Progress only moves
     * forward: if step 3 arrives after step 5, the bar stays at 5.
     */
    private void onStepCompleted(int step) {
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(() -> {
            if (mLaunchProgressBar.getProgress() < step) {
                mLaunchProgressBar.setProgress(step, true);
            }
        });
    }

    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    /**
     * Reads the current application locales and returns early when they hold exactly one locale
     * whose tag matches, so the locale is not set again on every launch; any other list, including
     * an empty one, is replaced with the single tag.
     */
    private static void setAppLocale() {
        String appLocaleTag = "fi-FI";

        if (TextUtils.isEmpty(appLocaleTag)) {
            Log.warn("App locale has not been set in the package config!");
            return;
        }

        LocaleListCompat supportLocales = AppCompatDelegate.getApplicationLocales();

        if (supportLocales.size() == 1) {
            Locale locale = supportLocales.get(0);
            if (locale != null && locale.toLanguageTag().equals(appLocaleTag)) {
                Log.debug("App locale has been set.");
                return;
            }
        }

        Log.debug("Setting app locale to '" + appLocaleTag + "'.");

        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(appLocaleTag));
    }

    /**
     * Returns true only when this activity is not the root of its task and was opened by a
     * MAIN/LAUNCHER intent, for example when the launcher icon is tapped while the app's task
     * already exists; onCreate then finishes this extra instance.
     */
    private boolean shouldPreventLibraryActivityStart() {
        if (isTaskRoot()) {
            return false;
        } else {
            // Do not allow multiple LaunchActivity instances.
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            return intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction);
        }
    }

    private void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.ui_data_storage_missing_sd_alert_title));
        builder.setMessage(getString(R.string.ui_data_storage_missing_sd_alert_message));

        // Both the button and cancelling the dialog switch storage to internal, so every way of
        // dismissing the dialog except destroying the activity changes the storage location.
        DialogInterface.OnClickListener positiveButtonListener = (dialog, which) -> setStorageLocationToInternal(userProfile, activity);
        builder.setPositiveButton(getString(R.string.ui_neutral_button_title), positiveButtonListener);

        DialogInterface.OnCancelListener onCancelListener = dialog -> setStorageLocationToInternal(userProfile, activity);
        builder.setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startLibraryActivity() {
        // All five conditions must hold: no pending login, not already started, no storage dialog,
        // state currently Ok, and not running in the ProcessPhoenix restart process. For example,
        // a state change to Ok while a login is pending does nothing until the login callback
        // clears mWaitForLogin.
        if (!mWaitForLogin &&
                !mLibraryActivityStarted &&
                !mShouldNotStartApp &&
                mStandaloneState.getState().getValue() instanceof AppState.Ok &&
                !ProcessPhoenix.isPhoenixProcess(this)) {

            // The flag is set before the subscriptions are disposed and the activity starts, so a
            // re-entrant call during startActivity returns without starting again.
            mLibraryActivityStarted = true;

            mDisposeBag.dispose();

            Intent libraryLaunchIntent = LaunchIntentHandlerKt.intentWithExtras(this, getIntent());
            startActivity(libraryLaunchIntent);
            finish();
        }
    }

    // region App state

    /**
     * Callback for when the app failed to initialize.
     */
    public void onAppInitializationFailed(@Nullable String errorCode) {
        Assertions.assertTrue(mConnectionErrorLabel != null);

        // A RecoverableError without a code is shown with the UNKNOWN launch error code.
        if (errorCode == null) {
            errorCode = LaunchError.UNKNOWN.getCode();
        }
        mConnectionErrorLabel.setText(getString(R.string.ui_error_loading_app_data, errorCode));
    }

    /**
     * Use this callback to transition out from this screen to where ever you need.
     */
    public void onAppReadyToLaunch() {
        // Re-checks the launch intent each time the state becomes Ok, so a pending login holds the
        // start until its callback fires.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    /**
     * Handles a change of the app state.
     */
    public void onAppStateChanged(AppState state) {
        // Only Ok and RecoverableError change the screen; other states are logged and ignored,
        // leaving the progress bar running.
        if (state instanceof AppState.Ok) {
            onAppReadyToLaunch();
        } else if (state instanceof AppState.RecoverableError) {
            onAppInitializationFailed(((AppState.RecoverableError) state).getErrorCode());
        } else {
            Log.debug("Ignoring state: " + state);
        }
    }

    // endregion

    // region Lifecycle

    @SuppressWarnings("deprecation")
    @SuppressLint("DiscouragedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The logo is looked up by name, and 0 means the resource is absent. The splash screen is
        // installed before super.onCreate, as SplashScreen requires; on Android 12 and later it
        // uses the platform's splash screen.
        @DrawableRes int launchIcon = getResources().getIdentifier("splash_logo", "mipmap", getPackageName());
        boolean hasCustomSplashScreen = launchIcon != 0;
        if (hasCustomSplashScreen) {
            SplashScreen.installSplashScreen(this);

        }

        super.onCreate(savedInstanceState);
        // The restart process only needs the activity created; it skips locale, layout and
        // subscriptions.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        setAppLocale();

        if (hasCustomSplashScreen) {
            setContentView(R.layout.m_custom_activity_launch);
            final AppCompatImageView splashLogoImageView = (AppCompatImageView) findViewById(R.id.m_splash_logo_image_view);
            final View splashBackgroundView = findViewById(R.id.m_splash_background_view);

            // The background colour is also looked up by name; 0 leaves the layout's own
            // background.
            @ColorRes int backgroundColorRes = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (backgroundColorRes != 0) {
                splashBackgroundView.setBackgroundColor(getColor(backgroundColorRes));
            }
            splashLogoImageView.setImageDrawable(UIUtils.iconToBitmapDrawable(this, launchIcon, getResources().getDimensionPixelSize(R.dimen.splash_screen_icon_size)));
        } else {
            // Activity requires some visual element to fill the screen with while data is loading
            setContentView(R.layout.m_activity_launch);
        }

        // This runs after setContentView so the duplicate instance finishes with a layout already
        // set.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = (ProgressBar) findViewById(R.id.launch_activity_progress_bar);

        // The bar's maximum is the number of LaunchCompletedSteps entries, and each completed step
        // sets progress to its value.
        mLaunchProgressBar.setMax(LaunchCompletedSteps.getEntries().size());
        mDisposeBag.add(mAppLaunchLogForwarder.getSteps().subscribe(this::onStepCompleted));

        hideActionBar();

        // The callback clears the login wait and retries the start; it returns null because the
        // handler expects a value back.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile,
                LifecycleOwnerKt.getLifecycleScope(this), loggedOut -> {
            mWaitForLogin = false;
            startLibraryActivity();
            Log.info("start from external login");
            return null;
        });

        AppState currentState = mStandaloneState.getState().getValue();
        // With the SD card missing the state is not subscribed to, so only the dialog's action can
        // move on from this screen.
        if (currentState instanceof AppState.SdCardMissing) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this);
        } else {
            mDisposeBag.add(mStandaloneState.getState().subscribe(this::onAppStateChanged));
            // The login intent is checked before the first start attempt, so an intent carrying a
            // login holds the start until the handler reports back.
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            startLibraryActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate may have called finish for a duplicate instance; that instance must not start
        // the next activity.
        if (isFinishing()) {
            return;
        }

        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        // Disposing here covers the case where the activity is destroyed before
        // startLibraryActivity ran.
        mDisposeBag.dispose();
        super.onDestroy();
    }

    // endregion
}

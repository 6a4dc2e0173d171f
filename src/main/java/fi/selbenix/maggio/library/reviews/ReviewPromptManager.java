/*
 * Decides when to ask the user for a store review and shows the dialog. The tracker holds the
 * stored launches, the read-issue count and the last prompt date. opportunityToDisplayPrompt
 * checks these against the config: first the cooldown, then launch frequency, then issues read. If
 * a rule passes, it calls showPrompt, which records the prompt date through the tracker.
 */
package fi.selbenix.maggio.library.reviews;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ReviewPromptManager {
    private final AppDebugInfoProvider appDebugInfoProvider;
    private final ReviewPromptConfig config;
    private final ReviewPromptTracker tracker;
    public ReviewPromptManager(ReviewPromptConfig config, SharedPreferences sharedPreferences, AppDebugInfoProvider appDebugInfoProvider) {
        this.config = config;
        this.appDebugInfoProvider = appDebugInfoProvider;
        // Keep twice as many launches as the prompt rule needs
        tracker = new ReviewPromptTracker(config.getAppLaunches().getTimes() * 2, sharedPreferences);
    }

    private final void showPrompt(Context context) {
        // Both buttons share one listener. The positive button opens this package's store listing
        // through a market URI view intent, and it dismisses the dialog whether or not any app
        // could handle that intent.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            switch (which) {
                // Any other value, such as a neutral button, is ignored.
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Uri parse = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent("android.intent.action.VIEW", parse);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.error("Unable to open play store for review");
                    }
                    dialog.dismiss();
                    return;
                default:
                    return;
            }
        };
        String appName = appDebugInfoProvider.getAppName();
        ReviewPromptTextConfig textConfig = config.getTextConfig();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only the title gets the app name put in place of the {{appname}} placeholder, and
        // matching is case-sensitive because the last argument is false.
        builder.setTitle(StringsKt.replace(textConfig.getTitle(), "{{appname}}", appName, false));
        builder.setMessage((CharSequence) textConfig.getMessage());
        builder.setPositiveButton(textConfig.getYesText(), clickListener);
        builder.setNegativeButton(textConfig.getNoText(), clickListener);
        try {
            builder.create().show();
            // This runs only if show() did not throw, so a failed dialog leaves the last prompt
            // date unchanged and a later opportunity can try again.
            tracker.onPromptRequested();
        } catch (Exception e) {
            Log.error("Error trying to show the review prompt");
        }
    }

    public final ReviewPromptTracker getTracker() {
        return tracker;
    }

    public final void opportunityToDisplayPrompt(Context context) {
        Date lastPromptDate = tracker.getLastPromptDate();
        // With no stored prompt date there is no cooldown. Otherwise the method returns while the
        // last prompt is strictly after now minus the minimum days, for example a prompt 10 days
        // ago with a 30-day minimum.
        if (lastPromptDate != null) {
            Calendar dateLimit = Calendar.getInstance();
            dateLimit.add(Calendar.DAY_OF_YEAR, -config.getMinimumDaysBetweenPrompts());
            if (lastPromptDate.compareTo(dateLimit.getTime()) > 0) {
                return;
            }
        }
        List<Date> appLaunches = tracker.getAppLaunches();
        // Only the most recent getTimes() launches are considered, so with times 5 and 10 stored
        // dates the last 5 are kept.
        if (appLaunches.size() > config.getAppLaunches().getTimes()) {
            appLaunches = appLaunches.subList(appLaunches.size() - config.getAppLaunches().getTimes(), appLaunches.size());
        }
        Date firstLaunch = (Date) CollectionsKt.firstOrNull((List) appLaunches);
        if (firstLaunch != null) {
            Calendar dateLimit2 = Calendar.getInstance();
            dateLimit2.add(6, -config.getAppLaunches().getPeriodDays());
            // A prompt is shown when there are at least that many launches and the oldest of them
            // falls inside the period window, meaning that many launches happened within the
            // period.
            if (appLaunches.size() >= config.getAppLaunches().getTimes() && firstLaunch.compareTo(dateLimit2.getTime()) >= 0) {
                showPrompt(context);
                return;
            }
        }
        // Fallback rule: without enough recent launches, a prompt is shown once the read-issue
        // count reaches the configured threshold.
        if (tracker.getIssuesRead() < config.getEditionsIssuesRead()) {
            return;
        }
        showPrompt(context);
    }
}

/*
 * Stores review-prompt state in SharedPreferences: a JSON list of app launch times capped at the
 * constructor's limit, an issues-read count, and the time of the last prompt. All dates pass
 * through one Gson instance with a fixed date pattern, so the getters parse the same format that
 * onAppLaunch and onPromptRequested write.
 */
package fi.selbenix.maggio.library.reviews;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ReviewPromptTracker {
    private final Gson gson;
    private final int maxAppLaunchesToKeep;
    private SharedPreferences sharedPreferences;
    public ReviewPromptTracker(int maxAppLaunchesToKeep, SharedPreferences sharedPreferences) {
        this.maxAppLaunchesToKeep = maxAppLaunchesToKeep;
        this.sharedPreferences = sharedPreferences;
        // The pattern has second resolution and a zone name, so stored times keep only whole
        // seconds.
        this.gson = new GsonBuilder().setDateFormat("EEE, d MMM y HH:mm:ss zzz").create();
    }

    public final List<Date> getAppLaunches() {
        // An absent key yields an empty list through the "[]" default.
        String appLaunchesJSON = this.sharedPreferences.getString("richie.review_prompt.app_launches_2", "[]");
        if (appLaunchesJSON == null) {
            appLaunchesJSON = "[]";
        }
        Type type = new TypeToken<List<Date>>() {}.getType();

        Object obj = this.gson.fromJson(appLaunchesJSON, type);
        return (List) obj;
    }

    public final int getIssuesRead() {
        return this.sharedPreferences.getInt("richie.review_prompt.issues_read", 0);
    }

    public final Date getLastPromptDate() {
        // Null means no prompt was ever recorded, which the manager treats as no cooldown.
        String lastPromptDateJSON = this.sharedPreferences.getString("richie.review_prompt.last_prompt_date_2", null);
        if (lastPromptDateJSON == null) {
            return null;
        }
        Type type = new TypeToken<Date>() {}.getType();
        return (Date) this.gson.fromJson(lastPromptDateJSON, type);
    }



    public final void onAppLaunch() {
        List<Date> appLaunches = CollectionsKt.toMutableList(getAppLaunches());
        appLaunches.add(new Date());
        // The current time is appended, then the oldest entries are dropped so at most
        // maxAppLaunchesToKeep remain; for example, 11 entries with a cap of 10 keep entries 1 to
        // 10.
        if (appLaunches.size() > this.maxAppLaunchesToKeep) {
            appLaunches = appLaunches.subList(appLaunches.size() - this.maxAppLaunchesToKeep, appLaunches.size());
        }
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        SharedPreferences.Editor editor2 = editor;
        editor2.putString("richie.review_prompt.app_launches_2", this.gson.toJson(appLaunches));
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor2.apply();
    }

    public final void onPromptRequested() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        SharedPreferences.Editor editor2 = editor;
        editor2.putString("richie.review_prompt.last_prompt_date_2", this.gson.toJson(new Date()));
        editor2.apply();
    }
}

/*
 * Clears a stored app set ID once it has gone too long without use, run as a task against the
 * client held in zza. It reads the last-used time from the client's preferences. If that time has
 * expired, it removes the ID and then the last-used record, logging each removal that fails to
 * commit.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;

import io.sentry.android.core.SentryLogcatAdapter;

public final class zzj implements Runnable {
    public final zzl zza;

    public zzj(zzl client) {
        this.zza = client;
    }

    @Override
    public final void run() {
        Context context = this.zza.zzb;
        // -1 marks a missing timestamp, so an ID with no recorded use is never treated as expired.
        long lastUsedTime = zzl.zzf(context).getLong("app_set_id_last_used_time", -1L);
        // the stored ID expires 390 days after its last use
        long expiryTime = lastUsedTime != -1L ? lastUsedTime + 33696000000L : -1L;
        if (expiryTime != -1L && System.currentTimeMillis() > expiryTime) {
            // commit() writes synchronously and reports failure by returning false; a failure is
            // only logged, and the second removal still runs.
            if (!zzl.zzf(context).edit().remove(
                "app_set_id").commit()) {
                String packageName = String.valueOf(context.getPackageName());
                SentryLogcatAdapter.e("AppSet",
                    packageName.length() != 0 ? "Failed to clear app set ID generated for App ".concat(packageName)
                    : new String("Failed to clear app set ID generated for App "));
            }
            // The last-used time is removed from the app_set_id_storage preferences fetched
            // directly, not through zzf.
            if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) {
                String packageName = String.valueOf(context.getPackageName());
                SentryLogcatAdapter.e("AppSet",
                    packageName.length() != 0 ? "Failed to clear app set ID last used time for App ".concat(packageName)
                    : new String("Failed to clear app set ID last used time for App "));
            }
        }
    }
}

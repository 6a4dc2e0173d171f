/*
 * Shows a toast only while the app is in the foreground. While the app is in the background, post
 * drops the message without queueing it.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.widget.Toast;

import fi.selbenix.common.ApplicationLifecycle;

public final class ForegroundToastPoster {
    public static final int $stable = 8;
    private final ApplicationLifecycle applicationLifecycle;
    private final Context context;

    public ForegroundToastPoster(Context context, ApplicationLifecycle applicationLifecycle) {
        this.context = context;
        this.applicationLifecycle = applicationLifecycle;
    }

    public final void post(String text, int duration) {
        if (this.applicationLifecycle.getAppInBackground()) {
            return;
        }
        Toast.makeText(this.context, text, duration).show();
    }
}

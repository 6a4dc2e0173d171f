/*
 * Reads the app's debug text from the async provider and can hand it to an email app. Both public
 * methods return or do nothing while the async provider or its debug info provider is not
 * available.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;

public final class DebugInfoSender {
    public static final int $stable = 8;
    private final Context context;

    public DebugInfoSender(Context context) {
        this.context = context;
    }

    /**
     * Returns null until the async provider exists, and callers treat that as having no debug
     * info.
     */
    private final AppDebugInfoProvider getAppDebugInfoProvider() {
        AsyncProvider async = Provider.INSTANCE.getAsync();
        if (async != null) {
            return async.getAppDebugInfoProvider();
        }
        return null;
    }

    public final String getDebugInfo() {
        AppDebugInfoProvider appDebugInfoProvider = getAppDebugInfoProvider();
        if (appDebugInfoProvider != null) {
            return appDebugInfoProvider.appInfo();
        }
        return null;
    }

    /**
     * When there is no debug text, nothing happens and no message is shown.
     */
    public final void sendDebugInfo() {
        AppDebugInfoProvider appDebugInfoProvider = getAppDebugInfoProvider();
        if (appDebugInfoProvider != null) {
            String appInfo = appDebugInfoProvider.appInfo();
            if (appInfo != null) {
                Intent intent = new Intent("android.intent.action.SEND");
                // The message/rfc822 type offers the send to email apps only, with a fixed
                // recipient, subject and the debug text as the body.
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@appvendor.example"});
                intent.putExtra("android.intent.extra.SUBJECT", "Send debug info to developer");
                intent.putExtra("android.intent.extra.TEXT", appInfo);
                intent.addFlags(335544320);
                try {
                    this.context.startActivity(intent);
                } catch (Exception unused) {
                    Toast.makeText(this.context, "Failed to send debug info", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

/*
 * Reads string resources in a chosen locale. It does this through a context made with a
 * configuration that sets only that locale.
 */
package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import fi.selbenix.common.Log;

import java.util.Arrays;
import java.util.Locale;

@SuppressLint({"AppBundleLocaleChanges"})
public final class StringProvider {
    public static final int $stable = 8;
    private final Context context;
    private final Locale locale;

    public StringProvider(Context context, Locale locale) {
        // With a locale given, strings come from a new configuration context. The original
        // context's own resources and locale are left as they are.
        if (locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            Context createConfigurationContext = context.createConfigurationContext(configuration);
            this.context = createConfigurationContext;
            this.locale = locale;
            return;
        }
        // Without a locale, strings follow the given context's configuration, while getLocale
        // reports Locale.ROOT.
        Log.debug("Operating system too old or no locale given, using Context that was used for configuration.");
        this.context = context;
        Locale rootLocale = Locale.ROOT;
        this.locale = rootLocale;
    }

    public final Locale getLocale() {
        return this.locale;
    }

    public final String getString(int resId) {
        String string = this.context.getString(resId);
        return string;
    }

    // Format arguments are copied into a new array before formatting, and the formatting follows
    // the context's configuration.
    public final String getString(int resId, Object... formatArgs) {
        Object[] copyOf = Arrays.copyOf(formatArgs, formatArgs.length);
        String string = this.context.getString(resId, copyOf);
        return string;
    }
}

/*
 * Builds the app-config endpoint URL from a base address that is passed through
 * ServerAddresses.url. The query parameters carry the bundle identifier, the app's version name
 * and version code, and a device-type string resource. Any failure is rethrown unchanged but
 * undeclared.
 */
package fi.selbenix.common.appconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import fi.selbenix.common.R;
import fi.selbenix.common.networking.ServerAddresses;

import fi.selbenix.common.utils.AndroidVersionUtils;

import java.net.URL;

public final class UrlProvider {
    public static final UrlProvider INSTANCE = new UrlProvider();

    private UrlProvider() {
    }

    public final URL appConfigUrl(Context context, String bundleIdentifier) {
        try {
            PackageInfo packageInfo = AndroidVersionUtils.packageInfo(context);
            // String.valueOf turns a null versionName into the text "null" rather than failing.
            String url = Uri.parse(ServerAddresses.url("https://data.config-service.example/config/v1")).buildUpon().appendQueryParameter("bundle_identifier", bundleIdentifier).appendQueryParameter("client_version", String.valueOf(packageInfo.versionName)).appendQueryParameter("build_version", String.valueOf(packageInfo.versionCode)).appendQueryParameter("device_type", context.getString(R.string.richiecommon_device_type)).build().toString();
            return new URL(url);
        } catch (Throwable e) {
            // The throw never runs, because sneakyThrow always throws first, and a
            // MalformedURLException escapes here unwrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Throws-inference makes T RuntimeException at the call site, so the checked exception
        // passes through unchanged.
        throw (T) thrown;
    }
}

package fi.selbenix.common.analytics;

import android.content.SharedPreferences;

import java.util.UUID;

public final class AppInstallIdentifier {

    private final SharedPreferences prefs;


    /**
     * Creates instance.
     *
     * @param prefs {@link SharedPreferences} for storing identifier
     */
    public AppInstallIdentifier(SharedPreferences prefs) {

        this.prefs = prefs;
    }

    /**
     * Get application install identifier for analytics. If not set the id will be created and saved to
     * {@link SharedPreferences}.
     *
     * @return analytics application identifier
     */
    public final String getId() {

        // The id is stored under "app_install_id"; a different key would stop finding ids already
        // saved on installed devices.
        String currentId = prefs.getString("app_install_id", null);
        if (currentId != null) {
            return currentId;
        } else {
            String value = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_install_id", value);
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // subsequent getId calls return this same id.
            editor.apply();
            return value;
        }
    }
}

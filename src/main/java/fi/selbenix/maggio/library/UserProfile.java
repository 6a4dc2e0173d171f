/*
 * Keeps the user's auth tokens, user name, downloaded app configuration JSON with its ETag, push
 * preferences, storage location and in-app purchase descriptions in one SharedPreferences store,
 * and exposes them as getters and setters. The app configuration is parsed lazily from the stored
 * JSON on first read, cached in memory, and reparsed at once by setAppConfig. Token changes and
 * each successful parse are pushed into behavior subjects, so observers see the latest value. Most
 * configuration getters read the cached config and fall back to null or a default when none is
 * stored. newInstance hands out an instance only on its first call.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.Jwt;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfigurationDeserializer;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    /**
     * Every preference key below starts with this prefix, so this class's entries are grouped
     * together in the shared preferences file.
     */
    public static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";

    public static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    public static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";
    public static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    /**
     * The stored value is the raw configuration JSON; the ETag key is derived by adding "_ETAG",
     * which gives the key "...WHO_AM_I_ETAG".
     */
    public static final String KEY_APP_CONFIG = KEY_PREFIX + "WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = KEY_APP_CONFIG + "_ETAG";

    private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED = KEY_PREFIX + "USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    private static final String KEY_IN_APP_PURCHASE_INFO = KEY_PREFIX + "inAppPurchaseInfo";
    private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES = KEY_PREFIX + "PUSH_NOTIFICATION_TOPIC_OVERRIDES";
    private static final String KEY_STORAGE_LOCATION = KEY_PREFIX + "STORAGE_LOCATION";

    /**
     * Scheme word put in front of the token by setTokenAuthorization, so token "abc" is stored as
     * "MaggioBearer abc".
     */
    public static final String MAGGIO_BEARER_KEY = "MaggioBearer";

    /**
     * Static, so it stays set for the life of the class, not per instance.
     */
    private static boolean mUserProfileInstanceCreated = false; // Log warning if tried to create > 1

    /**
     * One editor is created here and shared by every setter; changes staged on it are written by
     * whichever apply or commit runs next.
     */
    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Context context) {
        mPrefs = prefs;
        mEdit = mPrefs.edit();
        mContext = context;
    }

    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mEdit; // Don't forget to call apply after usage
    private final Context mContext; // Needed for UI config usage

    // AppConfig
    @Nullable
    private AppConfig mAppConfig = null;
    /**
     * Not seeded from stored preferences; it only gets values from setDistfreeToken and
     * clearAuthorization.
     */
    private final BehaviorSubject<Optional<String>> tokenSubject = BehaviorSubject.create();
    public final CurrentValueObservable<Optional<String>> tokenObservable = new CurrentValueObservable<>(tokenSubject);
    /**
     * Receives each config that updateAppConfig parses successfully, after it is cached in
     * mAppConfig.
     */
    private final BehaviorSubject<AppConfig> appConfigSubject = BehaviorSubject.create();
    public final CurrentValueObservable<AppConfig> appConfigObservable = new CurrentValueObservable<>(appConfigSubject);

    /**
     * Returns null on every call after the first and logs a warning instead, so callers must keep
     * the first instance.
     */
    public static UserProfile newInstance(Context context) throws IllegalStateException {
        if (!mUserProfileInstanceCreated) {
            mUserProfileInstanceCreated = true;
            SharedPreferences prefs = AndroidVersionUtils.legacyPreferences(context);
            return new UserProfile(prefs, context);
        } else {
            Log.warn("Use Provider.userProfile instead");
        }
        return null;
    }

    /**
     * Stores the raw token and emits it to token observers; setTokenAuthorization writes a
     * separate key and emits nothing.
     */
    public void setDistfreeToken(@NonNull String distfreeToken) {

        mEdit.putString(KEY_AUTHORIZATION, distfreeToken);
        mEdit.apply();
        tokenSubject.onNext(new Optional<>(distfreeToken));
    }

    @Nullable
    public String getDistfreeToken() {
        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    /**
     * A null argument removes the bearer entry, so getAuthorization falls back to the distfree
     * token.
     */
    public void setTokenAuthorization(@Nullable String authorization) {

        if (authorization != null) {
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + authorization);
        }
        else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    /**
     * Returns the prefixed bearer value, for example "MaggioBearer abc", when one is stored,
     * otherwise the raw distfree token, otherwise null.
     */
    @Nullable
    public String getAuthorization() {

        // Maggio bearer token has precedence
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        }
        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    /**
     * Only checks that either token key exists, unlike isAuthenticated, which also needs a loaded
     * config and a JWT subject.
     */
    public boolean isLegacyAuthenticated() {
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    /**
     * Removes the user name and both tokens in one apply, then emits an empty Optional so
     * observers see the logout.
     */
    public void clearAuthorization() {
        mEdit.remove(KEY_USERNAME);
        mEdit.remove(KEY_AUTH_TOKEN);
        mEdit.remove(KEY_AUTHORIZATION);
        mEdit.apply();
        tokenSubject.onNext(new Optional<>(null));
    }

    /**
     * This getter and the next two can trigger the lazy parse of the stored config.
     */
    public boolean isUserLoginEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig == null ? false : appConfig.isUserLoginEnabled;
    }

    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isIapEnabled;
    }

    /**
     * Returns null unless isAuthenticated passes, even when a name is stored.
     */
    public String getUserName() {
        return isAuthenticated() ? mPrefs.getString(KEY_USERNAME, null) : null;
    }

    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName);
        mEdit.apply();
    }

    /**
     * Decodes the distfree token as a JWT and returns its sub claim, or null when no token is
     * stored.
     */
    @Nullable
    public String getExternalUserId() {
        String distfreeToken = getDistfreeToken();
        if (distfreeToken != null) {
            Jwt jwt = new Jwt(distfreeToken);
            return jwt.getSub();
        } else {
            return null;
        }
    }

    public String getUrlInterceptionPrefix() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.urlInterceptionPrefix != null ? appConfig.urlInterceptionPrefix : "http://localhost";
    }

    @Nullable
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig == null ? null : appConfig.pushNotificationsConfiguration;
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig == null ? null : appConfig.httpAnalyticsConfiguration;
    }

    /**
     * An empty tab array is turned into null, so callers only need a null check.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }

        TabConfiguration[] tabs = appConfig.tabConfigurations;
        if (tabs == null || tabs.length == 0) {
            return null;
        } else {
            return tabs;
        }
    }

    /**
     * Returns the tab configurations filtered from the tab groups. Only the configured tabs are returned. The order can be customized with tab groups.
     * When none of the tab groups is configured, the original list of tabs is returned.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }

        TabConfiguration[] tabConfigs = appConfig.tabConfigurations;
        if (tabConfigs == null || tabConfigs.length == 0) {
            return null;
        }

        // Indexes tabs by identifier; when two tabs share an identifier, the later one wins.
        HashMap<String, TabConfiguration> map = new HashMap<>();
        for (TabConfiguration tab : tabConfigs) {
            map.put(tab.getIdentifier(), tab);
        }

        TabGroupConfig[] tabGroupConfigs = appConfig.tabGroups;
        if (tabGroupConfigs == null || tabGroupConfigs.length == 0) {
            // Without tab groups the tabs come back unfiltered and in config order.
            return appConfig.tabConfigurations;
        }

        // Names are gathered group by group, each in its listed order, and that order decides the
        // result.
        ArrayList<String> tabNames = new ArrayList<String>();
        for (TabGroupConfig tabGroup : appConfig.tabGroups) {
            ArrayList<String> groupTabs = tabGroup.getTabs();
            if (groupTabs != null) {
                tabNames.addAll(groupTabs);
            }
        }

        ArrayList<TabConfiguration> sortedTabs = new ArrayList<>();
        for (String name : tabNames) {
            // Names starting with "_" never produce a tab.
            if (name.startsWith("_")) {
                continue;
            }

            // Names with no matching tab are dropped, and a name listed twice adds its tab twice.
            // Example: tabs A, B, C with groups ["C", "_x"] and ["A", "Z"] give [C, A].
            if (map.get(name) != null) {
                sortedTabs.add(map.get(name));
            }
        }

        // If no group name matches, the result is an empty array, not null.
        return sortedTabs.toArray(new TabConfiguration[0]);

    }

    /**
     * Builds a new ColorConfiguration from the app resources on each call.
     */
    @Nullable
    private ColorConfiguration getColorsConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null || appConfig.colorsConfiguration == null) {
            Log.warn("Colors configuration unavailable");
            return null;
        }

        return new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
    }

    @Nullable
    private AppUiConfiguration getAppUIConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null || appConfig.appUiConfiguration == null) {
            Log.warn("UI configuration unavailable");
            return null;
        }

        return appConfig.appUiConfiguration;
    }

    /**
     * Never returns null. With no stored config it parses "{}" through AppConfigParser to get
     * preset colours and UI settings; with a config, the colour or UI part is null when that
     * section is missing.
     */
    public UiConfiguration getUIConfiguration() {
        if (getAppConfig() == null) {
            AppConfig appConfig = new AppConfig();
            new AppConfigParser(mContext).parse("{}", appConfig);
            ColorConfiguration colors = new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
            return new UiConfiguration(mContext, colors, appConfig.appUiConfiguration);
        }

        return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
    }

    @Nullable
    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig == null ? null : appConfig.settingsViewConfiguration;
    }

    @Nullable
    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    /**
     * Loads the config on demand, so the first call may read and parse JSON.
     */
    @Nullable
    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            updateAppConfig();
        }
        return mAppConfig;
    }

    /**
     * Defaults to true until the user setting has been written.
     */
    public boolean getAreUserVisiblePushNotificationsEnabled() {
        return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Deserialises the JSON map stored by setPushTopicEnableOverrides; returns null when nothing
     * is stored.
     */
    @Nullable
    public Map<String, Boolean> getPushTopicEnableOverrides() {
        final String serializedStringSet = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
        if (serializedStringSet == null) {
            return null;
        }
        Type stringStringMap = new TypeToken<Map<String, Boolean>>(){}.getType();
        return (new Gson()).fromJson(serializedStringSet, stringStringMap);
    }

    /**
     * Any parse exception is logged and turned into null, so updateAppConfig can treat bad JSON as
     * a failed load.
     */
    @Nullable
    private static AppConfig parseAppConfig(String json, Gson builder) {
        AppConfig config;
        try {
            config = builder.fromJson(json, AppConfig.class);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }

        return config;
    }

    /**
     * A missing or empty string returns early and leaves mAppConfig as it was.
     */
    private void updateAppConfig() {
        String json = mPrefs.getString(KEY_APP_CONFIG, null);
        if (json == null || json.isEmpty()) {
            return;
        }
        // A new Gson is built on each update, with the shared type adapters plus a custom
        // deserializer for the news feed config.
        GsonBuilder builder = new GsonBuilder();
        GsonSetupKt.registerTypeAdapters(builder);
        builder.registerTypeAdapter(NewsFeedClientConfiguration.class, new NewsFeedClientConfigurationDeserializer());

        AppConfig config = parseAppConfig(json, builder.create());
        // Bad JSON is removed together with its ETag through a separate editor. The previously
        // cached config, if any, stays in memory.
        if (config == null) {
            mPrefs.edit().remove(KEY_APP_CONFIG).remove(KEY_APP_CONFIG_ETAG).apply();
            return;
        }

        // Fill the missing data from configuration presets if self-supplied keys are not found in the config
        AppConfigParser addDefaultConfiguration = new AppConfigParser(mContext);
        addDefaultConfiguration.parse(json, config);

        // The config is cached before it is emitted, so an observer that calls getAppConfig gets
        // this same object.
        mAppConfig = config;
        appConfigSubject.onNext(config);

    }

    /**
     * The value is stored as an integer and defaults to INTERNAL when never set.
     */
    public StorageOption getStorageLocation() {

        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
    }

    /**
     * apply updates the in-memory preferences at once, so the following updateAppConfig reads the
     * new JSON.
     */
    public void setAppConfig(String json, String eTag) {
        mEdit.putString(KEY_APP_CONFIG, json);
        mEdit.putString(KEY_APP_CONFIG_ETAG, eTag);
        mEdit.apply();

        updateAppConfig();

    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * Null and empty maps both remove the key, so the getter then returns null, not an empty map.
     */
    public void setPushTopicEnableOverrides(@Nullable Map<String, Boolean> overrides) {
        if(overrides == null || overrides.isEmpty()) {
            mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
            return;
        }
        Gson gson = new Gson();
        String jsonSet = gson.toJson(overrides);
        mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, jsonSet).apply();

    }
    /**
     * Uses a synchronous commit, unlike most setters here, which use apply.
     */
    public void setStorageLocation(StorageOption location) {
        mEdit.putInt(KEY_STORAGE_LOCATION, location.integerValue()).commit();
    }

    /**
     * Only the ETag is removed; the stored config JSON is kept.
     */
    public void clearETags() {
        mEdit.remove(KEY_APP_CONFIG_ETAG).commit();
    }

    /**
     * A null argument removes the stored descriptions instead of writing a value.
     */
    public void setInAppPurchaseDescriptions(@Nullable InAppPurchaseDescriptions iapDescriptions) {
        SharedPreferences.Editor editor = mEdit;
        if(iapDescriptions != null) {
            String json = iapDescriptions.jsonRepresentation();
            editor.putString(KEY_IN_APP_PURCHASE_INFO, json);
        } else {
            editor.remove(KEY_IN_APP_PURCHASE_INFO);
        }
        editor.apply();
    }

    /**
     * Rebuilds the descriptions from the JSON written by setInAppPurchaseDescriptions.
     */
    @Nullable
    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        String json = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);
        if(json != null) {
            return InAppPurchaseDescriptions.Companion.fromJson(json);
        } else {
            return null;
        }
    }

    /**
     * True only when a config is loaded and the distfree token decodes as a JWT with a non-null
     * subject; a bearer token alone is not enough.
     */
    private boolean isAuthenticated() {
        boolean isAuthenticated = false;
        if (getAppConfig() != null) {
            String distfreeToken = getDistfreeToken();
            if (distfreeToken != null) {
                Jwt jwt = new Jwt(distfreeToken);
                isAuthenticated = jwt.getSub() != null;
            }
        }
        return isAuthenticated;
    }
}

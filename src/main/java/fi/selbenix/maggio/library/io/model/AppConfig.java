/*
 * Holds the application configuration that Gson fills from the JSON keys named in @SerializedName;
 * fields without that annotation are given no key in this class. Some raw values are kept as
 * strings and only interpreted by accessors: getAppLogoPosition and getNavigationMode map them to
 * enums with LEFT and AUTO as fallbacks, and getEditionsIssueMetadataUrl parses a URL or returns
 * null. getTabsForGroup joins tabGroups with tabConfigurations through getGroupConfig, which is
 * also how this class serves as a TabGroupConfigProvider. isEditionsSdkEnabled and containsIssues
 * summarise whether groups of fields are present.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.StandaloneSDKIntegration;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.appconfig.InAppUpdateConfig;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfigParser;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class AppConfig implements TabGroupConfigProvider {
    /**
     * Matches the serialized name of assetPackManifestUrl, so other code can refer to the same
     * JSON key.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";
    /**
     * Declared as a String but read through RawJsonAdapter rather than Gson's default string
     * handling.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("ad_provider_config")
    public String adProviderConfig;
    @SerializedName("alert")
    public AlertDescription alertConfiguration;
    public AppUiConfiguration appUiConfiguration;
    /**
     * Kept private and raw; read it only through getAppLogoPosition, which applies the enum
     * mapping and the LEFT fallback.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;
    @SerializedName("article_asset_feed")
    public URL articleAssetFeedUrl;
    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;
    @SerializedName("authentication_url")
    public String authenticationUrl;
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;
    @SerializedName("books")
    public BooksConfig booksConfig;
    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;
    public BottomTabBarConfiguration bottomTabBarConfiguration;
    public AppColorConfiguration colorsConfiguration;
    /**
     * None of these primitive flags has an initializer, so a missing key leaves them false.
     */
    @SerializedName("disable_android_article_swiper_overscroll_fix")
    public boolean disableArticleSwiperOverscrollFix;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;
    public Set<StandaloneSDKIntegration> disabledSDKs;
    public EditionsErrorAssetMapping editionsErrorAssetMapping;
    /**
     * This template, editionsOrgs, editionsIssueMetadataUrl and enableEditionsSdk must all be set
     * for isEditionsSdkEnabled to return true.
     */
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;
    @SerializedName("enable_android_appconfig_change_restart")
    public boolean enableAppconfigChangeRestart;
    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;
    @SerializedName("entitlements_method")
    public String entitlementsMethod;
    @SerializedName("entitlements_url")
    public String entitlementsUrl;
    public CmpConfig externalCmpConfig;
    /**
     * The raw cmp_config text; getConsentUIConfig reads the typed externalCmpConfig field instead,
     * which has no key of its own here.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("cmp_config")
    public String externalCmpConfigJson;
    @SerializedName("force_foreground_restart")
    public String forceForegroundRestartIdentifier;
    public boolean hasBooksConfig;
    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;
    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    @SerializedName("in_app_update_config")
    public InAppUpdateConfig inAppUpdateConfig;
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;
    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;
    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;
    @SerializedName("iv")
    public String iv;
    @SerializedName("key")
    public String key;
    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;
    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;
    /**
     * Raw string; getNavigationMode upper-cases it and maps it to NavigationMode, falling back to
     * AUTO.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;
    @SerializedName("news_layouts_asset")
    public String news3000Asset;
    @SerializedName("news_cache_config")
    public NewsCacheConfig newsCacheConfig;
    public NewsConfig newsConfig;
    public OAuth2Config oauth2Config;
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;
    public JSONObject pushNotificationsConfigurationOriginal;
    @SerializedName("registration_url")
    public String registrationUrl;
    @SerializedName("remote_reporting")
    public Collection<RemoteReporting> remoteReporting;
    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;
    /**
     * Parsed by SettingsDevelopmentScreenConfigParser instead of Gson's reflective mapping.
     */
    @JsonAdapter(SettingsDevelopmentScreenConfigParser.class)
    @SerializedName("settings_development_screen")
    public SettingsDevelopmentScreenConfig settingsDevelopmentScreenConfig;
    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;
    @SerializedName("show_on_launch")
    public List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;
    @SerializedName("sign_in_title")
    public String signInTitle;
    public SpecialTabsConfiguration specialTabsConfiguration;
    /**
     * Both arrays may be null; getTabsForGroup and containsIssues treat a null array as having no
     * entries.
     */
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;
    public TopBarConfig topBarConfig;
    @SerializedName("android_url_interception_prefix")
    public String urlInterceptionPrefix;

    /**
     * Stops at the first tab that has any of productTag, product tags, mainProductTags or a
     * springboard config; for example, tabs [plain, springboard-only] return true at the second
     * tab, while a null array or tabs with none of these return false.
     */
    public boolean containsIssues() {
        TabConfiguration[] tabs = this.tabConfigurations;
        if (tabs == null) {
            return false;
        }
        for (TabConfiguration tabConfiguration : tabs) {
            if (!(tabConfiguration.productTag == null && tabConfiguration.getProductTags() == null && tabConfiguration.mainProductTags == null && tabConfiguration.getSpringboardConfig() == null)) {
                return true;
            }
        }
        return false;
    }

    public AppLogoPosition getAppLogoPosition() {
        String position = this.applogoPosition;
        if (position != null) {
            try {
                // Upper-casing with Locale.ROOT lets "left" match LEFT regardless of the device
                // locale; any value without a matching constant is logged and falls through to
                // LEFT.
                return AppLogoPosition.valueOf(position.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + this.applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * A privacy policy prompt takes precedence: when one exists its consent UI config is returned
     * even if that is null, and the external CMP config is consulted only when there is no prompt.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        PrivacyPolicyConfiguration policyConfiguration = this.privacyPolicyConfiguration;
        if (policyConfiguration != null && policyConfiguration.getPrivacyPolicyPrompt() != null) {
            return this.privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }
        CmpConfig cmpConfig = this.externalCmpConfig;
        if (cmpConfig != null) {
            return cmpConfig.getUiConfig();
        }
        return null;
    }

    /**
     * Parsed again on every call; a malformed value is logged and returns null, the same result as
     * a missing one.
     */
    public URL getEditionsIssueMetadataUrl() {
        if (this.editionsIssueMetadataUrl == null) {
            return null;
        }
        try {
            return new URL(this.editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + this.editionsIssueMetadataUrl);
            return null;
        }
    }

    /**
     * Linear scan with an exact, case-sensitive name match; if two groups share a name the first
     * wins, and a null name matches nothing.
     */
    @Override
    public TabGroupConfig getGroupConfig(String name) {
        TabGroupConfig[] groups = this.tabGroups;
        if (groups == null) {
            return null;
        }
        for (TabGroupConfig tabGroupConfig : groups) {
            if (tabGroupConfig.getName().equals(name)) {
                return tabGroupConfig;
            }
        }
        return null;
    }

    public NavigationMode getNavigationMode() {
        String mode = this.navigationMode;
        if (mode != null) {
            try {
                // Same mapping as getAppLogoPosition, but an unknown value is only logged at info
                // level and defaults to AUTO.
                return NavigationMode.valueOf(mode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + this.navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    /**
     * Returns null when the group is unknown, but an empty list when the group exists and there
     * are no tabs.
     */
    public List<TabConfiguration> getTabsForGroup(String name) {
        TabGroupConfig groupConfig = getGroupConfig(name);
        if (groupConfig == null) {
            return null;
        }
        ArrayList<TabConfiguration> tabs = new ArrayList<>();
        if (this.tabConfigurations == null) {
            return tabs;
        }
        // Keeps the order of tabConfigurations rather than the group's order; for example, a group
        // accepting ids c and a over tabs [a, b, c] yields [a, c].
        for (TabConfiguration tabConfiguration : this.tabConfigurations) {
            if (groupConfig.hasTabId(tabConfiguration.getIdentifier())) {
                tabs.add(tabConfiguration);
            }
        }
        return tabs;
    }

    /**
     * Checks only that the strings and array are non-null, not that the metadata URL parses or
     * that editionsOrgs has entries.
     */
    public boolean isEditionsSdkEnabled() {
        return this.enableEditionsSdk && (this.editionsIssueListUrlTemplate != null) && (this.editionsOrgs != null) && (this.editionsIssueMetadataUrl != null);
    }
}

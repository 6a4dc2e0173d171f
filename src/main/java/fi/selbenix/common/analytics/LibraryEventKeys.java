/*
 * Holds the string literals used as analytics event names and attribute keys, so every caller uses
 * the same spelling. Each constant is a compile-time String constant, so Java copies its value
 * into the classes that use it. After editing a literal, those classes must be recompiled.
 * Renaming a constant changes only the Java source. Editing its literal changes the key or event
 * name that logged data carries. The class has no state; INSTANCE only gives callers an object
 * handle.
 */
package fi.selbenix.common.analytics;

/**
 * Library analytics event names and attribute keys.
 */
public final class LibraryEventKeys {
    /**
     * Attribute keys are single PascalCase words with no spaces. Event names below are phrases
     * with spaces, so the two kinds can be told apart by their form even though they share one
     * namespace here.
     */
    public static final String ATTRIBUTE_APP_NAME = "AppName";
    public static final String ATTRIBUTE_LOCALE = "Locale";
    public static final String ATTRIBUTE_PLATFORM = "Platform";
    public static final String ATTRIBUTE_DEVICE = "Device";
    public static final String ATTRIBUTE_APP_VERSION = "Version";
    public static final String ATTRIBUTE_SDK_VERSION = "SDKVersion";
    public static final String ATTRIBUTE_PRICE_GROSS = "PriceGross";
    public static final String ATTRIBUTE_CURRENCY = "Currency";
    public static final String ATTRIBUTE_FIREBASE_INSTANCE_ID = "FirebaseInstanceId";
    public static final String ATTRIBUTE_APP_SET_IDENTIFIER = "AppSetIdentifier";
    public static final String ATTRIBUTE_APP_INSTALL_IDENTIFIER = "AppInstallIdentifier";
    /**
     * The literal adds a "String" suffix that the constant name lacks, so search for the literal
     * when matching logged data.
     */
    public static final String ATTRIBUTE_PRIVACY_POLICY_CONSENT =
            "PrivacyPolicyConsentString";
    public static final String ATTRIBUTE_US_TC_STRING = "USTCString";
    public static final String ATTRIBUTE_IAB_TC_STRING= "IABTCString";
    public static final String ATTRIBUTE_CCPA_OPT_OUT = "CCPAOptOut";
    public static final String ATTRIBUTE_RECEIPT = "Receipt";

    /**
     * The value is the all-caps literal "URL", not "Url"; keys are matched with exact case.
     */
    public static final String ATTRIBUTE_URL = "URL";
    public static final String ATTRIBUTE_GESTURE = "Gesture";
    public static final String ATTRIBUTE_SECTION = "Section";
    public static final String ATTRIBUTE_ARTICLE_ID = "ArticleID";
    public static final String ATTRIBUTE_ARTICLE_CATEGORY = "ArticleCategory";
    public static final String ATTRIBUTE_ARTICLE_PATH = "ArticlePath";
    public static final String ATTRIBUTE_ARTICLE_URL = "ArticleURL";
    public static final String ATTRIBUTE_ARTICLE_TITLE = "ArticleTitle";
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    public static final String ATTRIBUTE_BUNDLE_ID = "BundleID";
    /**
     * The three timestamp keys are separate literals. ATTRIBUTE_TIMESTAMP_WITH_TZ maps to
     * "TimestampLocalTZ", not to a literal containing "WithTZ".
     */
    public static final String ATTRIBUTE_TIMESTAMP = "Timestamp";
    public static final String ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampLocalTZ";
    public static final String ATTRIBUTE_TIMESTAMP_UTC = "TimestampUTC";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    /**
     * The literal is longer than the constant name, so queries on logged data must use the
     * literal, not a name built from the constant.
     */
    public static final String ATTRIBUTE_DEVICE_IDENTIFIER = "RichieDeviceIdentifier";
    public static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    public static final String ATTRIBUTE_OS_VERSION = "OSVersion";
    public static final String ATTRIBUTE_USER_TOKEN = "UserToken";
    public static final String ATTRIBUTE_USER_AGENT = "UserAgent";
    public static final String ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource";

    /**
     * Event names mix styles: some use a "Screen: action" prefix such as "Settings: open", and
     * others are sentences with varied capitalization. Any consumer comparing names must match
     * case exactly.
     */
    public static final String EVENT_SETTINGS_OPEN = "Settings: open";
    public static final String EVENT_SETTINGS_LOGIN = "Settings: login";
    public static final String EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display";
    public static final String EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid";
    public static final String EVENT_DOWNLOAD_RESUMED = "Download resumed";
    public static final String EVENT_FIRST_LAUNCH = "First launch";
    public static final String EVENT_OPENED_ISSUE = "Opened issue";
    public static final String EVENT_DOWNLOAD_BUTTON_TOUCHED = "Download button touched";
    public static final String EVENT_DOWNLOAD_CANCELLED = "Download cancelled";
    public static final String EVENT_STOPPED_DOWNLOAD = "Stopped download";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED =
            "Purchase Options View Displayed";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED =
            "Purchase Options View Dismissed";
    /**
     * Unlike the other purchase events, this literal starts with "IAP ", so grouping events by a
     * shared "Purchase" prefix would miss it.
     */
    public static final String EVENT_PURCHASE_BEGAN = "IAP Purchase Began";
    public static final String EVENT_PURCHASE_CANCELLED = "Purchase Cancelled";
    public static final String EVENT_PURCHASE_FAILED = "Purchase Failed";
    public static final String EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful";
    public static final String EVENT_RESTORE_BEGAN = "Restore Began";
    public static final String EVENT_RESTORE_COMPLETED = "Restore Completed";
    public static final String EVENT_RESTORE_FAILED = "Restore Failed";
    public static final String EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful";
    public static final String EVENT_PROCESSING_COMPLETED = "Processing completed";
    public static final String EVENT_DID_UPDATE_LATEST_AVAILABLE_ISSUE =
            "Did update latest available issue";
    public static final String EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read";
    public static final String EVENT_DOWNLOAD_COMPLETED = "Download completed";
    public static final String EVENT_DOWNLOAD_BEGAN = "Download began";
    public static final String EVENT_DOWNLOAD_FAILED = "Download failed";
    /**
     * This literal contains a slash, which matters wherever event names are used in paths or split
     * on that character.
     */
    public static final String EVENT_DOWNLOAD_PROCESSING_STOPPED = "Download/processing stopped";
    public static final String EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir";
    public static final String EVENT_DID_END_SESSION = "Did end session";
    public static final String EVENT_DID_RESUME_SESSION = "Did resume session";
    public static final String EVENT_DID_START_SESSION = "Did start session";
    public static final String EVENT_PROCESSING_RESUMED = "Processing resumed";
    /**
     * These two literals are longer than their constant names: "Registration request started" and
     * "Forgot password request started".
     */
    public static final String EVENT_REGISTRATION = "Registration request started";
    public static final String EVENT_FORGOT_PASSWORD = "Forgot password request started";
    public static final String EVENT_SETTINGS_PRIVACY_POLICY_CONSENT_BUTTON_TAPPED =
            "Settings: privacy policy consent button tapped";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW =
            "Did dismiss privacy policy consent dialog with consent";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW =
            "Did dismiss privacy policy consent dialog without consent";
    public static final String EVENT_SETTINGS_LOGOUT = "Settings: logout";
    public static final String EVENT_OAUTH_FLOW_COMPLETE_LOGIN = "OAuth: login flow complete";
    public static final String EVENT_OAUTH_FLOW_COMPLETE_REGISTRATION =
            "OAuth: registration flow complete";
    public static final String EVENT_DID_OPEN_PAGE_THROUGH_PUSH =
            "Did open page through push";

    /* Article */
    public static final String EVENT_ARTICLE_CLOSED = "Article: closed";
    /**
     * "Article: page view" is a prefix of "Article: page view started", so prefix matching would
     * treat the two events as one. Compare the full strings.
     */
    public static final String EVENT_ARTICLE_PAGE_VIEW = "Article: page view";
    /**
     * The PHOTOGALLERY constants map to literals about slides and slideshows, so searching logs
     * for "gallery" finds none of them.
     */
    public static final String EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow";
    /**
     * This is an attribute key placed among article events. Nothing in the types separates keys
     * from event names, so the right constant must be picked by hand.
     */
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";
    public static final String EVENT_ARTICLE_PAGE_VIEW_STARTED = "Article: page view started";
    /**
     * This literal starts with "Articles" without a colon, unlike the "Article:" events around it.
     */
    public static final String EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE =
            "Articles swiper did navigate to page";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow";

    /* Section front */
    public static final String SECTION_FRONT_OPEN_EVENT = "Section front: open";

    /**
     * This key uses a KEY_ prefix instead of ATTRIBUTE_, but it is an attribute-style literal.
     * "Duration" and "PageViewDuration" are separate keys.
     */
    public static final String KEY_DURATION = "Duration";

    /**
     * These lifecycle event names capitalize every word, unlike the session events above, such as
     * "Did start session".
     */
    public static final String EVENT_DID_LAUNCH_TO_FOREGROUND = "Did Launch To Foreground";
    public static final String EVENT_DID_MOVE_TO_BACKGROUND = "Did Move To Background";
    public static final String EVENT_DID_MOVE_TO_FOREGROUND = "Did Move To Foreground";

    /**
     * These identifier keys follow the PascalCase style of the attribute keys.
     */
    public static final String ATTRIBUTE_ANALYTICS_SCREEN_ID = "ScreenId";
    public static final String ATTRIBUTE_ANALYTICS_SESSION_ID = "SessionId";
    public static final String ATTRIBUTE_ANALYTICS_EVENT_ID = "EventId";
    /**
     * These three literals are snake_case, unlike the PascalCase keys elsewhere in the class, so a
     * consumer applying one naming rule to all keys would miss them.
     */
    public static final String ATTRIBUTE_PUSH_NOTIFICATION_PAYLOAD = "push_notification";
    public static final String ATTRIBUTE_UNIVERSAL_LINK_PARAMETERS = "universal_link_parameters";
    public static final String ATTRIBUTE_PREVIOUS_ANALYTICS_DATA = "previous_analytics_data";

    public static final String ATTRIBUTE_OFFLINE_CONTENT_CACHE_SIZE =
            "OfflineContentCacheSize";

    public static final String EVENT_SETTINGS_OFFLINE_DOWNLOAD_COMPLETED =
            "Did Download Offline Content";

    public static final String ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType";

    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";
    public static final String ATTRIBUTE_PRODUCT_CATEGORY = "ProductCategory";

    public static final String ATTRIBUTE_ORDER_IDENTIFIER = "OrderIdentifier";
    public static final String ATTRIBUTE_ORIGINAL_PURCHASE_DATE = "OriginalPurchaseDate";

    public static final String ATTRIBUTE_PURCHASE_TYPE = "PurchaseType";

    public static final String ATTRIBUTE_PAYMETER_REMAINING_COUNT =
            "PaymeterRemainingCount";
    public static final String ATTRIBUTE_PAYMETER_COSUMED_COUNT =
            "PaymeterConsumedCount";
    public static final String ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed";
    /**
     * This literal has no "Paymeter" prefix, although its sibling keys start with it.
     */
    public static final String ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD =
            "FreeArticlesForPeriod";
    public static final String ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay";

    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS =
            "PublisherExternalUserProductIdentifiers";
    /**
     * This key and the one just above are separate literals, differing by the "String" suffix, so
     * both can appear in the same attribute map without clashing.
     */
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS_STRING =
            "PublisherExternalUserProductIdentifiersString";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_ADDRESS_CITY =
            "PublisherExternalUserAddressCity";
    public static final String ATTRIBUTE_ACCESS_LEVEL = "AccessLevel";
    public static final String ATTRIBUTE_ALL_ACCESS_SOURCE = "AllAccessEntitlementSource";
    public static final String ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn";
    public static final String ATTRIBUTE_IS_ANDROID = "IsAndroid";
    public static final String ATTRIBUTE_PURCHASE_TOKEN = "PurchaseToken";

    /**
     * Singleton instance.
     */
    public static final LibraryEventKeys INSTANCE;

    /**
     * Constructs instance.
     */
    private LibraryEventKeys() {
    }

    static {
        // Creates the single instance when the class is first initialized. Reading the constants
        // does not need it, because their values are copied into callers at compile time.
        INSTANCE = new LibraryEventKeys();
    }
}

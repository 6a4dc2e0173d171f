/*
 * Holds string keys for analytics event attributes and for event names, for code that sends events
 * as plain strings. The event-name values repeat the ids in AnalyticsEventId, so changing one
 * without the other makes the two report different names for the same event. Everything is a
 * static constant, so callers never need the instance.
 */
package fi.selbenix.editions;

@SuppressWarnings("WeakerAccess")
public final class EditionEventKeys {
    public static final int $stable = 0;

    /**
     * The organization and product keys are deprecated, unlike the ProductName and ProductTag keys
     * below, which also describe the product.
     */
    @Deprecated
    public static final String ATTRIBUTE_ORGANIZATION = "Organization";
    @Deprecated
    public static final String ATTRIBUTE_PRODUCT = "Product";

    /**
     * Key for the link target, as sent with events such as a page opening a link.
     */
    public static final String ATTRIBUTE_URL = "URL";

    public static final String ATTRIBUTE_PRODUCT_NAME = "ProductName";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";

    public static final String ATTRIBUTE_ISSUE_NAME = "IssueName";
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    public static final String ATTRIBUTE_ISSUE_PAGE_COUNT = "IssuePageCount";
    public static final String ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid";
    /**
     * Content page number and page number are separate keys, so both can be sent for the same
     * page.
     */
    public static final String ATTRIBUTE_CONTENT_PAGE_NUMBER = "IssueContentPageNumber";
    public static final String ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber";
    public static final String ATTRIBUTE_PAGE_TITLE = "IssuePageTitle";
    public static final String ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory";

    /**
     * Per-page reading measures, attached to events alongside the issue and page keys above.
     */
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";
    public static final String ATTRIBUTE_HEATMAP = "Heatmap";
    public static final String ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID";

    /**
     * Same value as AnalyticsEventId.EVENT_DID_BEGIN_READING, even though the constant names
     * differ.
     */
    public static final String EVENT_DID_OPEN_ISSUE = "Opened issue";
    public static final String EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page";
    public static final String EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW = "Did navigate to page grid view";
    public static final String EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation";
    public static final String EVENT_DID_OPEN_TOC_LIST = "Did open TOC list";
    public static final String EVENT_DID_CLOSE_TOC_LIST = "Did close TOC list";
    public static final String EVENT_DID_OPEN_LINK = "Page did open link";
    public static final String EVENT_DID_DESTROY_READING_ACTIVITY = "Did destroy reading activity";
    public static final String EVENT_DID_START_FILLING_CROSSWORD = "Did start filling crossword";
    public static final String EVENT_DID_READ_SPREAD = "Did read spread";

    /**
     * The private constructor makes this the only instance; all other members are static and are
     * reached without it.
     */
    public static final EditionEventKeys INSTANCE = new EditionEventKeys();

    // Should not init this object.
    private EditionEventKeys() {
    }
}

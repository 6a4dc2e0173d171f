package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

/**
 * Groups the top bar's colors, logo and button sizing, per-button configs and the button lists for
 * section fronts and articles; titleConfig is the only field with a default, so callers may leave
 * it out.
 */
data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val logoWidth: Int?,
    val logoBarHeight: Int?,
    val logoBarButtonAlignment: TopBarButtonAlignment,
    val buttonWidth: Int?,
    val buttonSpacing: Int?,
    val searchConfig: SearchConfig?,
    val settingsConfig: ButtonConfig?,
    val notificationsConfig: ButtonConfig?,
    val shareArticleConfig: ButtonConfig?,
    val bookmarkConfig: ToggleButtonConfig?,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?,
    val titleConfig: TitleConfig? = null,
    val identifiedButtons: Collection<IdentifiedButtonConfig>?,
    val sectionFrontLeftSideButtons: List<TopBarButton>?,
    val sectionFrontRightSideButtons: List<TopBarButton>?,
    val articleRightSideButtons: List<TopBarButton>?,
    val statusBarStyles: StatusBarStyles,
    val backArrowAsset: String?,
)

/**
 * A null receiver yields an empty list; otherwise Search comes before Settings, each only when its
 * config is non-null, so searchConfig set and settingsConfig null gives [Search].
 */
fun TopBarConfig?.frontSectionButtons(): List<TopBarButtonId> =
    this?.let { listOfNotNull(searchConfig?.let { TopBarButtonId.Search }, settingsConfig?.let { TopBarButtonId.Settings }) }
        .orEmpty()

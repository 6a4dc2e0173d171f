/*
 * Draws a configurable top app bar from a TopBarState held in a MutableState. TopBar sizes and
 * colours a full-width Box, draws a centred logo layer when asked, then lays a fixed-height row on
 * top of it. The row holds left-side contents (back button, title, left logo or configured
 * buttons), a weighted spacer, and right-side buttons. Button drawables, tints and accessibility
 * titles come from TopBarButtonResourceProvider, and clicks are looked up in the state's action
 * map. The logo drawable is resolved once in TopBar and passed down, so the centred and left
 * positions share it.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TopBarButtonResourceProvider

@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    state: MutableState<TopBarState>,
) {
    // remember keeps the MutableState instance from the first composition, so a different instance
    // passed later is ignored. Reading .value below still subscribes this composable to changes of
    // that first instance.
    val rememberedState = remember { state }
    val config = rememberedState.value.config
    val logoMode = rememberedState.value.titleMode is TopBarTitleMode.Logo
    val defaultHeight = 56.dp
    // Only logo mode uses the configured bar height. For example, logoBarHeight 80 gives an 80.dp
    // bar, while title mode stays at 56.dp whatever the config says.
    var height = defaultHeight
    if (logoMode) {
        height = config?.logoBarHeight?.dp ?: defaultHeight
    }
    // Only the light field of the configured colour group is used, with white when no colour is
    // configured.
    val backgroundColor = config?.backgroundColor?.let { Color(it.light) } ?: Color.White

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(backgroundColor, shape = RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        val appLogoProvider = AppLogoProvider(config)
        val appLogoDrawable = if (logoMode) {
            // The remember has no keys, so the drawable stays the one from the first logo-mode
            // composition for as long as this branch stays composed.
            remember { appLogoProvider.appLogoDrawableForTopBarWithButtons }
        } else null

        // The logo is emitted before the contents row, so in this Box the row's buttons draw on
        // top of a centred logo.
        CenteredAppLogo(
            titleMode = rememberedState.value.titleMode,
            drawable = appLogoDrawable,
            config = config
        )
        // The contents row keeps the default height and is aligned within a taller logo bar.
        TopBarContents(state = rememberedState.value, height = defaultHeight, drawable = appLogoDrawable)
    }
}

@Composable
private fun BoxScope.CenteredAppLogo(
    titleMode: TopBarTitleMode,
    drawable: Drawable?,
    config: TopBarConfig?,
) {
    // Only a centred logo is drawn here. A LEFT logo is drawn inline by DefaultLeftSideContents,
    // so the two never both appear.
    if (titleMode is TopBarTitleMode.Logo && titleMode.logoPosition == AppLogoPosition.CENTER) {
        val painter = rememberDrawablePainter(drawable)
        val logoWidth = config?.logoWidth
        val logoHeight = config?.logoBarHeight

        // Width falls back to wrapping the content. Height falls back to a dimension resource.
        // ContentScale.Inside keeps the aspect ratio and never scales the logo up.
        Image(
            painter = painter,
            contentDescription = "App logo",
            modifier = Modifier
                .align(Alignment.Center)
                .then(if (logoWidth != null) Modifier.width(logoWidth.dp) else Modifier.wrapContentWidth())
                .then(if (logoHeight != null) Modifier.height(logoHeight.dp) else Modifier.height(dimensionResource(id = R.dimen.m_applogo_centered_max_height))),
            contentScale = ContentScale.Inside,
        )
    }
}

@Composable
private fun BoxScope.TopBarContents(state: TopBarState, height: Dp, drawable: Drawable?) {
    val context = LocalContext.current
    // The row has its own height, so in a taller logo bar it is placed by the configured
    // alignment. With an 80.dp bar and BOTTOM, it fills the lowest 56.dp. There is no start
    // padding, and LeftMargin adds that space only where needed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(
                top = 1.dp,
                end = dimensionResource(id = R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons),
                bottom = 1.dp,
            )
            .align(
                if (state.titleMode is TopBarTitleMode.Logo) {
                    // With no alignment configured, the row is centred vertically in the logo bar.
                    when (state.config?.logoBarButtonAlignment ?: TopBarButtonAlignment.CENTER) {
                        TopBarButtonAlignment.TOP -> Alignment.TopCenter
                        TopBarButtonAlignment.CENTER -> Alignment.Center
                        TopBarButtonAlignment.BOTTOM -> Alignment.BottomCenter
                    }
                } else {
                    Alignment.Center
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val buttonProvider = TopBarButtonResourceProvider(LocalResources.current, state.config)
        LeftSideContents(state, drawable, context, buttonProvider)
        // The weight makes the spacer take all leftover width, which pushes the right-side buttons
        // to the end.
        Spacer(modifier = Modifier.weight(1.0f))
        RightSideContents(context, state, buttonProvider)
    }
}

@Composable
private fun LeftSideContents(
    state: TopBarState,
    drawable: Drawable?,
    context: Context,
    buttonProvider: TopBarButtonResourceProvider,
) {
    // On the section front, configured left buttons replace the whole default left side, including
    // the back button and the title or logo.
    if (state.location == TopBarLocation.SectionFront) {
        val sectionFrontLeftSideButtons = state.config?.sectionFrontLeftSideButtons
        if (sectionFrontLeftSideButtons.isNullOrEmpty()) {
            // No configured buttons for this location, so fall back to the default contents
            DefaultLeftSideContents(state, drawable, context, buttonProvider)
        } else {
            LeftMargin()
            for (button in sectionFrontLeftSideButtons) {
                TopBarButton(context, state, buttonProvider, button.id)
            }
        }
    } else {
        DefaultLeftSideContents(state, drawable, context, buttonProvider)
    }
}

@Composable
private fun DefaultLeftSideContents(
    state: TopBarState,
    drawable: Drawable?,
    context: Context,
    buttonProvider: TopBarButtonResourceProvider,
) {
    // The back button appears only when a close callback exists.
    if (state.close != null) {
        BackButton(state, context, buttonProvider)
    }
    // Title and Back modes stay clickable even without a close callback. Their click then runs an
    // empty lambda.
    when (val titleMode = state.titleMode) {
        is TopBarTitleMode.Title -> TitleText(
            context = context,
            state = state,
            title = titleMode.title,
            modifier = Modifier.clickable(onClick = state.close ?: {})
        )
        is TopBarTitleMode.Hidden -> {
            // Nothing to do
        }
        is TopBarTitleMode.Logo -> {
            // A CENTER logo has already been drawn by CenteredAppLogo in TopBar, so this branch
            // only handles LEFT.
            if (titleMode.logoPosition == AppLogoPosition.LEFT) {
                // The margin is added only without a back button, because BackButton brings its
                // own horizontal padding.
                if (state.close == null) {
                    LeftMargin()
                }

                val painter = rememberDrawablePainter(drawable)
                val logoWidth = state.config?.logoWidth

                // With logoWidth set, the width is fixed and the height wraps within the row.
                // Without it, the height is fixed to the dimension resource and the width wraps.
                Image(
                    painter = painter,
                    contentDescription = "App logo",
                    modifier = Modifier
                        .then(if (logoWidth != null) Modifier.width(logoWidth.dp) else Modifier.wrapContentWidth())
                        .then(if (logoWidth != null) Modifier.wrapContentHeight() else Modifier.height(dimensionResource(id = R.dimen.m_applogo_centered_max_height)))
                        .clickable(onClick = state.close ?: {}),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        is TopBarTitleMode.Back -> {
            // Back mode shows the localised back-button string as clickable text instead of an
            // icon.
            TitleText(
                context = context,
                state = state,
                title = LocalResources.current.getString(R.string.ui_back_button),
                modifier = Modifier.clickable(onClick = state.close ?: {})
            )
        }
    }
}

@Composable
private fun LeftMargin() {
    Spacer(
        modifier = Modifier.width(
            dimensionResource(id = R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons),
        ),
    )
}

@Composable
private fun TitleText(context: Context, state: TopBarState, title: String, modifier: Modifier) {
    // Colour falls back in order: title colour group, then back-button colour, then the default
    // foreground. Size defaults to 16 sp. A null font family leaves the text style's default font.
    Text(
        title,
        modifier = modifier.padding(top = 2.dp),
        color = Color(state.config?.titleConfig?.colorGroup?.colorForCurrentTheme(context) ?: state.config?.backButtonColor?.colorForCurrentTheme(context) ?: ColorGroup.defaultForeground.colorForCurrentTheme(context)),
        fontSize = (state.config?.titleConfig?.size ?: 16).sp,
        fontFamily = state.config?.titleConfig?.font?.let { FontFamily(typeface(it)) },
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun RightSideContents(
    context: Context,
    state: TopBarState,
    buttonProvider: TopBarButtonResourceProvider,
) {
    // Configured section-front right buttons replace state.buttons entirely. Only their ids are
    // used here.
    val buttons = if (state.location == TopBarLocation.SectionFront) {
        val sectionFrontRightSideButtons = state.config?.sectionFrontRightSideButtons
        if (sectionFrontRightSideButtons.isNullOrEmpty()) {
            // No configured buttons for this location, so fall back to the state's buttons
            state.buttons
        } else {
            sectionFrontRightSideButtons.map { it.id }
        }
    } else {
        state.buttons
    }

    for (button in buttons) {
        TopBarButton(context, state, buttonProvider, button)
    }
}

@Composable
private fun BackButton(
    state: TopBarState,
    context: Context,
    buttonProvider: TopBarButtonResourceProvider,
) {
    // The Role.Button semantics and the padding sit on this Box, so the whole padded area is the
    // touch target.
    Box(
        modifier = Modifier
            .clickable(onClick = state.close ?: {}, role = Role.Button)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        val drawable = buttonProvider.backButtonDrawable()
        // The provider's drawable is used when it has one, otherwise the bundled left-arrow
        // resource.
        val painter = drawable?.let { rememberDrawablePainter(it) } ?: painterResource(id = R.drawable.baseline_keyboard_arrow_left_black_24)
        val titleDesc = LocalResources.current.getString(R.string.ui_back_button)

        Image(
            painter = painter,
            contentDescription = titleDesc,
            modifier = Modifier
                .height(46.dp)
                .wrapContentWidth(),
            contentScale = ContentScale.Inside,
            colorFilter = ColorFilter.tint(
                state.config?.backButtonColor?.let { Color(it.colorForCurrentTheme(context)) } ?: Color(ColorGroup.defaultForeground.colorForCurrentTheme(context)),
                blendMode = BlendMode.SrcIn,
            ),
        )
    }
}

@Composable
private fun TopBarButton(
    context: Context,
    state: TopBarState,
    buttonProvider: TopBarButtonResourceProvider,
    id: TopBarButtonId
) {
    // A button id missing from the action map still gets a click handler, which only logs a
    // warning. The outer braces are the getOrElse default, and the inner braces are the lambda it
    // returns.
    val action = state.actions.getOrElse(id) { { Log.warn { "No action for button $id" } } }

    Box(
        modifier = Modifier
            .clickable(onClick = action, role = Role.Button)
            .semantics { contentDescription = buttonProvider.buttonTitle(id, state.toggleState) }
            .padding(start = state.config?.buttonSpacing?.dp ?: dimensionResource(id = R.dimen.m_top_bar_buttons_spacing)),
        contentAlignment = Alignment.TopStart,
    ) {
        val painter: Painter = if (id.isToggleButton()) {
            // A toggle button with no entry in toggleState is drawn as not toggled.
            val toggled = state.toggleState[id] ?: false
            rememberDrawablePainter(buttonProvider.toggleButtonDrawable(id, toggled))
        } else {
            rememberDrawablePainter(buttonProvider.buttonDrawable(id))
        }
        // The tint is computed from the current toggle state on every composition. A tinted toggle
        // button can therefore change colour when toggled, even though the painters are
        // remembered.
        val tintColor = Color(buttonProvider.buttonTint(context, state.toggleState, id))

        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .height(44.dp)
                .then(if (state.config?.buttonWidth != null) Modifier.width(state.config?.buttonWidth!!.dp) else Modifier.wrapContentWidth()),
            contentScale = ContentScale.Inside,
            colorFilter = ColorFilter.tint(color = tintColor, blendMode = BlendMode.SrcIn)
        )
    }
}

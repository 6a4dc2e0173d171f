/*
 * Builds the grid's top bar from a Material 3 TopAppBar in fixed black and white colors, with a
 * title that is always one ellipsized line and a navigation slot that holds the menu button only
 * when asked to.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.editions.EditionsReaderModel

/**
 * The reader's top bar in the page grid: the edition title, and when the table of contents is
 * available ([toolBarVisible]), a menu button that opens or closes it. A tap on the bar itself goes
 * to [onToolBarClick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ToolBar(
    modifier: Modifier = Modifier,
    model: EditionsReaderModel,
    toolBarVisible: Boolean,
    onNavigationActionClick: () -> Unit,
    onToolBarClick: () -> Unit,
) {
    // The clickable modifier spans the whole bar, so any tap reaches onToolBarClick except those
    // the icon button takes itself; an empty edition title falls back to the table-of-contents
    // string.
    TopAppBar(
        modifier = modifier.clickable(onClick = onToolBarClick),
        title = {
            Text(
                text = model.edition.title.ifEmpty { stringResource(R.string.fragment_pages_grid_toc) },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            if (toolBarVisible) {
                // With toolBarVisible false the navigation slot stays empty, so the table of
                // contents cannot be toggled from here.
                IconButton(onClick = onNavigationActionClick) {
                    // The content description reuses the table-of-contents string, and the
                    // explicit white tint matches the navigationIconContentColor set below.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_menu_white_24dp),
                        contentDescription = stringResource(R.string.fragment_pages_grid_toc),
                        tint = Color.White,
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
        ),
    )
}

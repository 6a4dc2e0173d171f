/*
 * Draws a bookmark toggle for the page held in the spread model's pageForBookmark and saves
 * changes through a BookmarksGateway. The bookmarked flag is read from the gateway when first
 * composed and kept by remember. After that it is flipped only inside the gateway's success
 * callbacks, so the icon tint follows what was stored. A failed add or remove shows a long Toast
 * instead. The corner radius and the icon size both switch at a container width of 600 pixels.
 */
package fi.selbenix.editions.reader.editions.compose

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition

@Composable
fun BookmarkButton(
    model: EditionsSpreadModel,
    edition: LegacyEdition,
    gateway: BookmarksGateway,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val resources = LocalResources.current

    // When the model has no page to bookmark, the composable returns early and draws nothing.
    val page = model.pageForBookmark ?: return
    // Gateway calls use a one-based number, so a page whose pageNumber is 0 is stored as page 1.
    val pageNumber = page.pageNumber + 1
    // Only the gateway callbacks below change this state, and only on success.
    var bookmarked by remember { mutableStateOf(gateway.isPageBookmarked(pageNumber, edition.id)) }

    // Horizontally centered, placed below the vertical middle
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // BiasAlignment runs from -1 to 1. A vertical bias of 0.66 therefore places the box at
        // about 0.5 + 0.66 / 2 = 83% of the height, and a horizontal bias of 0 centers it.
        Box(modifier = Modifier.align(BiasAlignment(0f, 0.66f)), contentAlignment = Alignment.TopStart) {
            // A bias of (0, 0) centers the wrapped button within the box above.
            Box(modifier = Modifier.align(BiasAlignment(0f, 0f)).wrapContentSize(), contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = {
                        if (bookmarked) {
                            // The page is already bookmarked, so this click removes it. The state
                            // becomes false only once the callback reports success.
                            gateway.removeBookmark(pageNumber, edition.id) { success ->
                                if (!success) {
                                    Toast.makeText(
                                        context,
                                        resources.getString(R.string.ui_error_removing_bookmark),
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    bookmarked = false
                                }
                            }
                        } else {
                            // Adding passes the edition title together with the page number and
                            // edition id.
                            gateway.addBookmark(pageNumber, edition.title, edition.id) { success ->
                                if (!success) {
                                    Toast.makeText(
                                        context,
                                        resources.getString(R.string.ui_error_adding_bookmark),
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    bookmarked = true
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .background(
                            Color(0xAA000000),
                            RoundedCornerShape(if (LocalWindowInfo.current.containerSize.width >= 600) 9.dp else 6.dp)
                        )
                        .wrapContentSize()
                ) {
                    // The same width test as the corner radius picks the 36 dp icon on wider
                    // containers. The tint switches to blue while the page is bookmarked.
                    Icon(
                        painter = painterResource(
                            id = if (LocalWindowInfo.current.containerSize.width >= 600) {
                                R.drawable.ic_bookmark_border_white_36dp
                            } else {
                                R.drawable.ic_bookmark_border_white_24dp
                            }
                        ),
                        contentDescription = "Bookmark",
                        tint = if (bookmarked) Color(0xFF00AAEB) else Color.White
                    )
                }
            }
        }
    }
}

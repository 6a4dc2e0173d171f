/*
 * Wraps the caller's reader content in a modal table-of-contents drawer that lists one pressable
 * row per article in the model's edition. Selecting a row starts closing the drawer and passes
 * that article's first page id to the caller. ListenToDrawerStateEvents watches the same
 * DrawerState given to the drawer and turns each open or close change into an analytics event
 * tagged with the orientation. The content lambda gets a flag telling it whether a drawer exists,
 * because an edition with no articles gets no drawer and no listener.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun TableOfContentsDrawer(
    modifier: Modifier = Modifier,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    model: EditionsReaderModel,
    onTocItemSelected: (UUID) -> Unit,
    onEventDispatched: (EditionsReaderEvent) -> Unit,
    content: @Composable (ModalDrawerEnabled:Boolean) -> Unit
) {
    // With an empty article list, content gets false and nothing else is composed. Callers can use
    // that flag to hide whatever would open the drawer.
    if (model.edition.articles.isEmpty()) {
        content(false)
        return
    }

    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current

    // The listener observes the drawerState object itself, so opens and closes driven from outside
    // this function also produce events.
    ListenToDrawerStateEvents(drawerState, configuration, onEventDispatched)

    // With gesturesEnabled false, swiping does not move the drawer. It moves only through calls on
    // drawerState, such as the close in onSelection below.
    ModalNavigationDrawer(
        drawerContent = {
            TableOfContents(model, onSelection = { item ->
                coroutineScope.launch { drawerState.close() }
                onTocItemSelected(item)
            })
        },
        modifier = modifier,
        drawerState = drawerState,
        gesturesEnabled = false
    ) {
        content(true)
    }
}

@Composable
fun TableOfContents(
    model: EditionsReaderModel,
    onSelection: (UUID) -> Unit
) {
    val background = Color.White
    ModalDrawerSheet(
        drawerShape = RectangleShape
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(color = background, shape = RectangleShape),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(vertical = 20.dp)
        ) {
            // Items are built by index. Row i reads model.edition.articles[i], so the list follows
            // the article order in the model.
            items(model.edition.articles.size) { i ->
                val article = model.edition.articles[i]
                TableOfContentsItem(article, onClick = {
                    onSelection(article.pagesIds.first())
                })
            }
        }
    }
}

@Composable
fun TableOfContentsItem(article: LegacyArticle, onClick: () -> Unit = {}) {
    // The same remembered interaction source feeds both clickable and collectIsPressedAsState.
    // This lets the row swap to white text on dark gray while a press is held. Because indication
    // is null there is no ripple, so this colour swap is the only touch feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressedState = interactionSource.collectIsPressedAsState()
    val textColor = if (pressedState.value) Color.White else Color.Black
    val background = if (pressedState.value) Color.DarkGray else Color.White
    Box(
        modifier = Modifier
            .background(color = background, shape = RectangleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The kicker is shown only when it is both non-null and non-empty. The title below is
            // shown whenever it is non-null, even if it is empty.
            article.kicker?.let {
                if (it.isNotEmpty()) {
                    Text(text = it, color = textColor, fontSize = 12.sp)
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                article.title?.let {
                    Text(
                        text = it,
                        color = textColor,
                        fontSize = 19.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
                Text(
                    text = article.pageNumber,
                    color = textColor,
                    fontSize = 16.sp,
                    modifier = Modifier.alpha(0.7f)
                )
            }
            article.author?.let {
                if (it.isNotEmpty()) {
                    Text(text = it, color = textColor, fontSize = 12.sp)
                }
            }
            article.shortDescription?.let {
                if (it.isNotEmpty()) {
                    Text(
                        text = it,
                        color = textColor,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Serif,
                        modifier = Modifier.alpha(0.8f)
                    )
                }
            }
        }
    }
}

@DevicePreviews
@Composable
fun TableOfContentsItemPreview() {
    // The empty pagesIds list is harmless here because the default onClick does nothing and never
    // calls first().
    TableOfContentsItem(
        LegacyArticle(
            title = "Title",
            author = "Author",
            kicker = "Kicker",
            shortDescription = "Short description",
            pagesIds = emptyList(),
            pageNumber = "1"
        )
    )
}

@Composable
fun ListenToDrawerStateEvents(
    drawerState: DrawerState,
    configuration: Configuration,
    onEventDispatched: (EditionsReaderEvent) -> Unit
) {
    // snapshotFlow emits the current isOpen value and then each distinct change to it. The flow is
    // remembered per drawerState, so it is rebuilt only when a different state object is passed
    // in.
    val drawerStateFlow = remember(drawerState) { snapshotFlow { drawerState.isOpen } }
    CollectChanges(drawerStateFlow) { isOpen ->
        val currentOrientation = configuration.analyticsOrientation()
        // Each change maps to exactly one event. For example, true dispatches DidOpenTOCList and
        // false dispatches DidCloseTOCList, both carrying the orientation derived from the given
        // configuration.
        if (isOpen) {
            onEventDispatched(EditionsReaderEvent.DidOpenTOCList(orientation = currentOrientation))
        } else {
            onEventDispatched(EditionsReaderEvent.DidCloseTOCList(orientation = currentOrientation))
        }
    }
}

/*
 * Parses the layout-spec.json test resource into a LayoutSpecification with the n3k Gson type
 * adapters. The articles are laid out through FeedStylingController on a light 700 by 1200 pt
 * view, and the tests check the resulting frames. layOut starts collecting layoutOutput before
 * calling load, so the first output is caught and the whole run is bounded by a 10 s timeout. Two
 * tests edit the spec JSON before parsing it: one for a one-column float layout, one for a flow
 * whose children are wider than the flow. Output rows are lists of positioned items, and find
 * searches a box's item tree.
 */
package fi.selbenix.maggio.library.n3k

import androidx.test.core.app.ApplicationProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.common.NormalClock
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/**
 * Feeds laid out by the news front's layout engine (FeedStylingController) with the sample
 * layout spec: each article becomes a box with its image and title, placed on the page grid.
 */
@RunWith(RobolectricTestRunner::class)
class FeedLayoutTest {
    /**
     * Reads and parses the resource again on every call, so a test can change the returned JSON
     * without affecting the others.
     */
    private fun specJson(): JsonObject =
        javaClass.getResourceAsStream("/fi/selbenix/common/appconfig/n3k/layout-spec.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }

    private fun spec(json: JsonObject): LayoutSpecification =
        GsonBuilder().apply { registerTypeAdapters(this) }.create().fromJson(json, LayoutSpecification::class.java)

    /**
     * A null image leaves the "image" key out of rawValues entirely, so that article carries only
     * its id.
     */
    private fun article(index: Int, image: String?) = NewsArticle(
        feedPublisherId = "article-$index",
        title = "Headline number $index",
        feedOriginalIndex = index,
        rawValues = listOfNotNull("id" to "$index", image?.let { "image" to it }).toMap(),
    )

    /** Lays the articles out on a 700 pt wide view, as the news front's list controller asks. */
    private fun layOut(spec: LayoutSpecification, articles: List<NewsArticle>): LayoutOutput {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // All collaborators are inert: dates format to null, analytics events are dropped, and no
        // user is signed in.
        val driverFactory = DriverFactory(
            dateFormatter = object : NewsArticleDateFormatting {
                override fun formatDate(article: NewsArticle): String? = null
            },
            clock = NormalClock(),
            analytics = object : EventWriter {
                override fun write(event: Event) = Unit
            },
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = SavedArticles(),
            userState = SharedStateStorage(),
            stringProvider = StringProvider(context, Locale.US),
        )
        val controller = FeedStylingController(driverFactory)
        val viewInfo = ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, 700.0, 1200.0))
        return runBlocking {
            // Dispatchers.Unconfined runs the collector until it suspends on first(), so it is
            // subscribed before load can emit. withTimeout turns a layout that never emits into a
            // failure after 10 s.
            val output = async(Dispatchers.Unconfined) { withTimeout(10_000) { controller.layoutOutput.first() } }
            controller.load(
                items = articles,
                feedHash = "feed-1",
                feedSectionInfo = FeedSectionInfo(null),
                specification = spec,
                driverAccess = AssetAccess({ null }, { null }),
                windowWidth = 700.0,
                viewInfo = viewInfo,
                force = false,
                userIsSignedInProvider = UserIsSignedInProvider { false },
                integrations = SDKIntegrations(null),
            )
            output.await()
        }
    }

    /**
     * Depth-first, preorder search: it returns this item if it matches, otherwise the first match
     * in children, in order.
     */
    private fun PositionedItem.find(predicate: (DisplayItem) -> Boolean): PositionedItem? =
        if (predicate(displayItem)) this else children.firstNotNullOfOrNull { it.find(predicate) }

    @Test
    fun laysOutArticlesWithImageAndTitleInRows() {
        val articles = listOf(
            article(0, "https://images.example/0.jpg"),
            article(1, null),
            article(2, "https://images.example/2.jpg"),
        )
        val output = layOut(spec(specJson()), articles)

        // One full-width article a row, inside the screen layout's 16 pt side and 8 pt top padding.
        assertEquals(3, output.positionedItems.size)
        // Each row holds one item here; its article box is taken for the frame checks.
        val boxes = output.positionedItems.map { it.single().article!!.positionedItem }
        assertEquals(listOf(16.0, 16.0, 16.0), boxes.map { it.frame.x })
        // 700 pt view minus 16 pt padding on each side gives 668.
        assertEquals(668.0, boxes[0].frame.width, 0.0)
        assertEquals(8.0, boxes[0].frame.y, 0.0)
        // Each row starts exactly where the previous one ends, with no gap between boxes.
        assertEquals(boxes[0].frame.maxY, boxes[1].frame.y, 0.0)
        assertEquals(boxes[1].frame.maxY, boxes[2].frame.y, 0.0)
        // Opaque white as an ARGB int, for the light colour mode.
        assertEquals(0xFFFFFFFF.toInt(), output.backgroundColor!!.light)

        // The image is 96x64 at the box's padding, and the title follows it after 12 pt.
        val image = boxes[0].find { it is DisplayItem.Image }!!
        // Child frames here are relative to their parent, so the image sits at 0,0 although the
        // box itself starts at x 16.
        assertEquals(LayoutRect(0.0, 0.0, 96.0, 64.0), image.frame)
        assertEquals("https://images.example/0.jpg", (image.displayItem as DisplayItem.Image).url.toString())
        val title = boxes[0].find { it is DisplayItem.Text }!!
        assertEquals("Headline number 0", (title.displayItem as DisplayItem.Text).spannableString.toString())
        // 96 pt of image plus the 12 pt gap gives 108.
        assertEquals(108.0, title.frame.x, 0.0)
        // The box must hold the 64 pt image plus 16 pt of padding.
        assertTrue(boxes[0].frame.height >= 64.0 + 16.0)
        // The article is the box's tap target.
        assertEquals(articles[0], (boxes[0].displayItem.tapTargets.single() as EvaluationNamespaceArticleWrapper).article)

        // Without an image the title starts at the box's padding.
        assertEquals(null, boxes[1].find { it is DisplayItem.Image })
        // With no image, the title moves to the start of the box's content.
        assertEquals(0.0, boxes[1].find { it is DisplayItem.Text }!!.frame.x, 0.0)
    }

    @Test
    fun floatsOneColumnArticlesSideBySide() {
        // The spec's 2-column screen layout, with articles one column wide floating left.
        val json = specJson()
        // Edits the first article layout's content in place: a column span of 1 plus float left.
        val content = json.getAsJsonArray("articleLayouts")[0].asJsonObject.getAsJsonObject("content")
        content.add("columnSpan", JsonParser.parseString("""{"atom": {"number": 1}}"""))
        content.addProperty("float", "left")
        val output = layOut(spec(json), (0..2).map { article(it, "https://images.example/$it.jpg") })

        // Columns are (700 - 2 * 16 - 16) / 2 = 326 pt wide, 16 pt apart.
        assertEquals(2, output.positionedItems.size)
        // The first row holds two boxes side by side.
        val (first, second) = output.positionedItems[0].map { it.article!!.positionedItem.frame }
        assertEquals(LayoutRect(16.0, 8.0, 326.0, first.height), first)
        // 16 pt padding plus 326 pt column plus 16 pt gap places the second column at 358.
        assertEquals(LayoutRect(358.0, 8.0, 326.0, second.height), second)
        val third = output.positionedItems[1].single().article!!.positionedItem.frame
        assertEquals(16.0, third.x, 0.0)
        // The third article wraps to the next row and starts below the taller of the first two.
        assertEquals(maxOf(first.maxY, second.maxY), third.y, 0.0)
    }

    @Test
    fun wrapsFlowChildrenWiderThanTheFrameOneARow() {
        // A 100 pt wide flow holding two 150 pt wide titles: each title is too wide for any row.
        val json = specJson()
        val content = json.getAsJsonArray("articleLayouts")[0].asJsonObject.getAsJsonObject("content")
        // Walks to the hstack in the article layout, then to its second child, the title text.
        val hstack = content.getAsJsonObject("content").getAsJsonArray("content")[0].asJsonObject.getAsJsonObject("hstack")
        val text = hstack.getAsJsonObject("content").getAsJsonArray("content")[1].asJsonObject
        text.getAsJsonObject("text").add("width", JsonParser.parseString("""{"atom": {"number": 150}}"""))
        // Both children are the same widened text. $text interpolates the JsonObject's JSON form,
        // and fh is the horizontal flow child layout.
        val flow = JsonParser.parseString("""{"styling": {"bindings": [], "childLayout": {"fh": {}},
            "width": {"atom": {"number": 100}}, "content": {"content": [$text, $text]}}}""")
        // Replaces the article content's children with just the flow.
        content.getAsJsonObject("content").add("content", JsonParser.parseString("[$flow]"))
        // layOut waits at most 10 s, so a layout that never ends fails here instead of hanging.
        val output = layOut(spec(json), listOf(article(0, null)))

        val box = output.positionedItems.single().single().article!!.positionedItem
        // Finds the Styling item laid out as a horizontal flow and takes the frames of its two
        // children.
        val (first, second) = box.find { it is DisplayItem.Styling && it.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal }!!
            .children.map { it.frame }
        assertEquals(150.0, first.width, 0.0)
        // The second child wraps to a new row at the same x, below the first, instead of being
        // laid beside it.
        assertEquals(first.x, second.x, 0.0)
        assertTrue(second.y >= first.maxY)
    }
}

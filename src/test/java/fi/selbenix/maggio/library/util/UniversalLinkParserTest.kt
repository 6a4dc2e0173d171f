package fi.selbenix.maggio.library.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A universal link goes through the app config's parser script and comes back as the destination
 * the app opens: an article, a section front tab, an edition page, an asset, or nothing.
 */
@RunWith(RobolectricTestRunner::class)
class UniversalLinkParserTest {
    private val script = """
        function parse(url) {
            var m;
            if ((m = url.match(/\/article\/([\w-]+)$/))) return { result_type: "article", id: m[1] };
            if ((m = url.match(/\/section\/(\w+)$/))) return { result_type: "section_front", id: m[1] };
            if ((m = url.match(/\/paper\/([\w-]+)\/(\d+)$/))) return { result_type: "edition", id: m[1], page_number: parseInt(m[2]) };
            if ((m = url.match(/\/page\/(\w+)#(\w+)$/))) return { result_type: "web_view_asset", name: m[1] + ".html", fragment: m[2] };
            return { result_type: "none" };
        }
    """.trimIndent()

    @Test
    fun linksParseToTheirDestinations() {
        UniversalLinkParser(script).use { parser ->
            assertEquals("abc-123", (parser.parse("https://news.example/article/abc-123") as UniversalLinkParserResult.Article).id)
            assertEquals("sport", (parser.parse("https://news.example/section/sport") as UniversalLinkParserResult.SectionFront).tabId)
            assertEquals(
                UniversalLinkParserResult.Edition.Id("7f1c", 12),
                parser.parse("https://news.example/paper/7f1c/12"),
            )
            val asset = parser.parse("https://news.example/page/contact#form") as UniversalLinkParserResult.WebViewAsset
            assertEquals("contact.html" to "form", asset.name to asset.fragment)
            assertSame(UniversalLinkParserResult.None, parser.parse("https://elsewhere.example/"))
            // A quote in the link stays inside the string literal handed to the script.
            assertSame(UniversalLinkParserResult.None, parser.parse("https://news.example/\"); parse(\""))
        }
    }
}

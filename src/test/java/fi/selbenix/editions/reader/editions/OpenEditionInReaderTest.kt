package fi.selbenix.editions.reader.editions

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.editions.EditionsTestApp
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_1
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A tap on an edition in the edition lists downloads it and opens it in the reader, which draws
 * the first page (the sample issue's page images, through the stand-in of the native page
 * renderer).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenEditionInReaderTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = EditionsTestApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = EditionsTestApp.stopServer()
    }

    @Test
    fun tapDownloadsTheEditionAndTheReaderShowsItsFirstPage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val standalone = EditionsTestApp.standalone()
        val edition = EditionsTestApp.edition(standalone, DAILY_1)

        standalone.editionTapHandler.handleTap(edition)
        val started = EditionsTestApp.waitFor("the reader", 60_000) { shadowOf(app).nextStartedActivity }
        assertEquals(EditionsReaderActivity::class.java.name, started.component?.className)

        ActivityScenario.launch<EditionsReaderActivity>(started).use { reader ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            var masthead = 0
            EditionsTestApp.waitUntil("the first page drawn") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                reader.onActivity { activity ->
                    val screen = screenshot(activity)
                    // The sample daily's masthead colour (30, 120, 90) on the cover page.
                    masthead = (0 until screen.height step 4).sumOf { y ->
                        (0 until screen.width step 4).count { x -> screen.getPixel(x, y).isNear(30, 120, 90) }
                    }
                }
                masthead > 100
            }
            assertTrue(masthead > 100)
        }
    }

    private fun Int.isNear(r: Int, g: Int, b: Int) =
        Math.abs(Color.red(this) - r) < 12 && Math.abs(Color.green(this) - g) < 12 && Math.abs(Color.blue(this) - b) < 12

    private fun screenshot(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/reader.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}

package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.maggio.library.editions.EditionsTestApp
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_0
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_1
import fi.selbenix.maggio.library.editions.EditionsTestApp.DAILY_2
import fi.selbenix.maggio.library.editions.EditionsTestApp.SUPPLEMENT_1
import fi.selbenix.maggio.library.editions.EditionsTestApp.WEEKLY_1
import fi.selbenix.maggio.library.editions.EditionsTestApp.waitUntil
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragmentContentProvider
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductModelUpdate
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardContentProvider
import fi.selbenix.maggio.library.ui.editions.springboard.SpringboardContent
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The edition tabs' content as their screens build it from the catalog that the server served:
 * the latest-editions tab (newest edition per product, supplements only while featured), a
 * product tab (the newest edition on its own, the rest in year sections, newest first) and a
 * springboard (the newest edition of each product).
 */
@RunWith(RobolectricTestRunner::class)
class EditionTabsTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = EditionsTestApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = EditionsTestApp.stopServer()
    }

    @Test
    fun editionTabsShowTheCatalog() {
        val standalone = EditionsTestApp.standalone()
        val scope = MainScope()

        val latest = mutableListOf<LatestEditionsContent>()
        val config = LatestEditionsFragmentConfig(
            mainProducts = listOf("demo/daily"),
            secondaryProducts = listOf("demo/weekly"),
            publishDateAdditionalSecondaryProducts = listOf("demo/supplement"),
            publishDateTimezone = "Europe/Helsinki",
        )
        // Each provider builds its content when the standalone's update flow replays.
        scope.launch { LatestEditionsFragmentContentProvider(config, standalone, scope).contentFlow.collect { latest += it } }
        val product = mutableListOf<EditionsProductModelUpdate>()
        scope.launch {
            EditionsProductFragmentContentProvider(listOf("demo/daily"), standalone, scope, Locale.US)
                .contentFlow.collect { product += it }
        }
        val springboard = mutableListOf<SpringboardContent>()
        scope.launch {
            EditionsSpringboardContentProvider(listOf("demo/daily", "demo/weekly"), null, standalone, scope)
                .contentFlow.collect { springboard += it }
        }
        waitUntil("tab contents") { latest.isNotEmpty() && product.isNotEmpty() && springboard.isNotEmpty() }
        scope.cancel()

        assertEquals(listOf(DAILY_2), latest.first().main.map { it.id })
        assertEquals(listOf(WEEKLY_1), latest.first().secondary.map { it.id })
        // The spring supplement's featured time is over, so only the summer one is promoted.
        assertEquals(listOf(SUPPLEMENT_1), latest.first().secondaryDateOnly.map { it.id })

        val model = (product.first() as EditionsProductModelUpdate.New).model!!
        assertEquals(DAILY_2, model.latestEdition.id)
        // Few issues a year, so each year is one section; the latest edition is not repeated.
        assertEquals(listOf("2026", "2025"), model.sections.map { it.title })
        assertEquals(listOf(listOf(DAILY_1), listOf(DAILY_0)), model.sections.map { section -> section.editions.map { it.id } })

        assertEquals(listOf(DAILY_2, WEEKLY_1), springboard.first().editions.map { it.id })
    }
}

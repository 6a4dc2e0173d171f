/*
 * Checks, under Robolectric, that every numeric id declared in the nested classes of the three
 * listed R classes resolves to the resource whose type and name match the field.
 */
package fi.selbenix

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The R classes of the first commit carry numeric ids: each must name the resource of its name and type. */
@RunWith(RobolectricTestRunner::class)
class PinnedResourcesTest {
    @Test
    fun handWrittenIdsResolveToTheirResources() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        val rClasses = listOf(fi.selbenix.common.R::class.java, fi.selbenix.editions.R::class.java, fi.selbenix.braze.R::class.java)
        var checked = 0
        for (type in rClasses.flatMap { it.declaredClasses.toList() }) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // Style fields use underscores where the resource names use dots, so Theme_App is
                // looked up as Theme.App.
                val name = field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name
                assertEquals("fi.selbenix.maggio.library.standalone:${type.simpleName}/$name", resources.getResourceName(id))
                checked++
            }
        }
        // The count keeps the loops from passing with no checks at all when no field is found.
        assertEquals(36, checked)
    }
}

/*
 * Sets a Kotlin object into the JavaScript engine under the name feed, evaluates a script that
 * reads it, and checks the string result. It then checks that evaluation after close yields null.
 */
package fi.selbenix.common.javascript

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scripts run by the app's JavaScript engine, reading an object set from Kotlin. */
@RunWith(RobolectricTestRunner::class)
class JavaScriptEngineTest {
    interface FeedInput {
        fun getString(): String
    }

    @Test
    fun evaluatesScriptWithValueSetFromKotlin() {
        val engine = JavaScriptEngine()
        engine.set("feed", FeedInput::class.java, object : FeedInput {
            override fun getString() = """{"articles":[1,2,3]}"""
        })
        assertEquals("3", engine.evaluate("String(JSON.parse(feed.getString()).articles.length)"))

        engine.close()
        assertNull(engine.evaluate("1 + 1"))
    }
}

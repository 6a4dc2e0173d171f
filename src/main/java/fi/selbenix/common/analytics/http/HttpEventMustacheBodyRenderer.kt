/*
 * Renders Mustache template strings against a context map, adding three lambdas usable as
 * sections: sha256, firstNonNull and jsonArray. In jsonify mode the context is wrapped in
 * JsonificatorContext and null values render as the literal null; otherwise they render as an
 * empty string. The escaper set last is Escapers.NONE, so values are written without HTML
 * escaping. Any exception is logged and turned into a null result.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.DefaultCollector
import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template.Fragment

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.StringReader
import java.io.StringWriter
import java.io.Writer

object HttpEventMustacheBodyRenderer {
    /**
     * Writes the hash from Helpers.sha256Hash of the section's rendered text, not of the raw
     * template.
     */
    private fun renderSha256(fragment: Fragment?, writer: Writer?) {
        if (fragment == null) return
        if (writer == null) return
        writer.write(Helpers.sha256Hash(fragment.execute()))
    }

    /**
     * Splits the rendered section on "||" and writes the first piece that is not the literal null.
     * For example, in jsonify mode with a missing and b equal to x, the section "{{a}}||{{b}}"
     * renders "null||x" and x is written. Without jsonify a missing value renders as "", which
     * does not count as null.
     */
    private fun renderFirstNonNull(fragment: Fragment?, writer: Writer?) {
        if (fragment == null) return
        if (writer == null) return
        val split = fragment.execute().split("||")
        for (str in split) {
            if (str != "null") {
                writer.write(str)
                return
            }
        }
        writer.write("null") // just write out the "null" keyword if all options resolve to null
    }

    /**
     * Lets a template fall back to an empty JSON array when the inner value renders as null or as
     * nothing.
     */
    private fun renderJsonArray(fragment: Fragment?, writer: Writer?) {
        if (fragment == null) return
        if (writer == null) return

        val value = fragment.execute()
        if (value != "null" && value != "") {
            writer.write(value)
        } else {
            writer.write("[]")
        }
    }

    /**
     * Returns null when either the template or the context is null.
     */
    fun renderTemplate(value: String?, context: Map<String, Any>?, jsonify: Boolean = false): String? {
        if (context == null || value == null) return null
        try {
            // Copying keeps the caller's map unchanged, and since the lambdas are put after it,
            // they replace any context entries named sha256, firstNonNull or jsonArray.
            val compilerContext = mutableMapOf<String, Any>()
            compilerContext.putAll(context)
            compilerContext["sha256"] = Mustache.Lambda { fragment, writer -> renderSha256(fragment, writer) }
            compilerContext["firstNonNull"] = Mustache.Lambda { fragment, writer -> renderFirstNonNull(fragment, writer) }
            compilerContext["jsonArray"] = Mustache.Lambda { fragment, writer -> renderJsonArray(fragment, writer) }

            val missingValue: String
            val contextToUse: MutableMap<String, Any>
            if (jsonify) {
                missingValue = "null"
                contextToUse = JsonificatorContext(compilerContext)
            } else {
                missingValue = ""
                contextToUse = compilerContext
            }

            val compiler = Mustache.compiler()
                .nullValue(missingValue)
                .escapeHTML(true)
                .withCollector(DefaultCollector())
                .withEscaper(Escapers.NONE)
            val template = compiler.compile(StringReader(value))
            val writer = StringWriter()
            template.execute(contextToUse, writer)
            return writer.toString()
        } catch (e: Exception) {
            Log.error(e)
        }
        return null
    }
}

/*
 * Picks and applies a date pattern by evaluating conditions. Each named reference maps to an
 * ordered list of conditional formats and to a matching list of SimpleDateFormat objects, all
 * built with one locale from those formats' patterns. The first formatDate finds the list in the
 * evaluation namespace and checks its type, then hands it to the second. The second tests each
 * condition against a context that also holds the date and the date-only flag, and formats with
 * the formatter at the position of the first match. Any failure along the way is raised as a
 * FormatError with a context map for diagnosis.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateFormatters(
    private val specDateFormats: Map<String, List<ConditionalDateFormat>>,
    private val dateFormatters: Map<String, List<SimpleDateFormat>>,
) {
    class FormatError(
        override val message: String,
        override val cause: Throwable?,
        val context: Map<String, Any>,
    ) : Exception(message, cause)

    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, context: EvaluationContext): String {
        val itemFormat = context.namespace[formatReference]
            ?: throw FormatError("No date format found", null, mapOf("formatReference" to formatReference))
        val itemFormatList = itemFormat as? List<*>
            ?: throw FormatError(
                "Value wasn't a list",
                null,
                mapOf("formatReference" to formatReference, "format" to itemFormat),
            )
        val firstFormat = itemFormatList.firstOrNull()
        /**
         * Only the first element is type-checked. An empty list passes here and later fails as "No
         * matching formatter found for date" because indexOfFirst returns -1.
         */
        if (firstFormat != null && firstFormat !is ConditionalDateFormat) {
            throw FormatError(
                "Value wasn't a list of ConditionalDateFormats",
                null,
                mapOf("formatReference" to formatReference, "format" to itemFormat),
            )
        }
        @Suppress("UNCHECKED_CAST")
        return formatDate(
            date,
            isDateOnlyDate,
            formatReference,
            itemFormatList as List<ConditionalDateFormat>,
            context,
        )
    }

    fun formatDate(
        date: Date,
        isDateOnlyDate: Boolean,
        formatReference: String,
        items: List<ConditionalDateFormat>,
        context: EvaluationContext,
    ): String {
        // The overlay adds "date" and "isDateOnlyDate" as names that the conditions can read.
        val scopedContext = context.withOverlayNamespace(
            MapNamespace(
                mapOf(
                    "date" to date,
                    "isDateOnlyDate" to isDateOnlyDate,
                ),
            ),
        )
        val index = try {
            // Conditions are tested in order and the first true one wins, so results of [false,
            // true, true] give index 1.
            val matchingConditionIndex = items
                .map { it.conditional }
                .indexOfFirst { evaluateConditional(it, scopedContext) }
            matchingConditionIndex
        } catch (e: Throwable) {
            // Any throwable raised while evaluating, not only FormatError, is wrapped with an
            // empty context map.
            throw FormatError("Date format evaluation error", e, mapOf())
        }
        if (index < 0) {
            throw FormatError(
                "No matching formatter found for date",
                null,
                mapOf("formatReference" to formatReference, "date" to date),
            )
        }
        // The formatters come from this instance's map, not the namespace, so the index points to
        // the right pattern only when both lists share an order.
        val dateFormatters = dateFormatters[formatReference]
            ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference))
        if (index < dateFormatters.size) {
            return dateFormatters[index].format(date)
        }
        throw FormatError(
            "No date formatter found",
            null,
            mapOf("formatReference" to formatReference, "index" to index),
        )
    }

    fun getDateFormatters(): Map<String, List<SimpleDateFormat>> {
        return dateFormatters
    }

    fun getSpecDateFormats(): Map<String, List<ConditionalDateFormat>> = specDateFormats

    companion object {
        fun makeFromLayoutSpec(specification: LayoutSpecification, locale: Locale): DateFormatters {
            return makeFromSpec(specification.dateFormats, locale)
        }

        fun makeFromSpec(
            dateFormats: Map<String, List<ConditionalDateFormat>>,
            locale: Locale,
        ): DateFormatters {
            val formatters = mutableMapOf<String, List<SimpleDateFormat>>()
            // One formatter is built for each conditional format, in the same order, which is what
            // keeps the indexes in formatDate aligned.
            dateFormats.forEach { (name, conditionalDateFormats) ->
                formatters[name] = conditionalDateFormats.map { SimpleDateFormat(it.dateFormat.pattern, locale) }
            }
            return DateFormatters(dateFormats, formatters)
        }
    }
}

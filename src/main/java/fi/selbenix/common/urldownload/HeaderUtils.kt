package fi.selbenix.common.urldownload

/** Conversions between Cronet's header lists and the single-valued headers of a URLDownload. */
object HeaderUtils {
    /** Repeated headers are joined with ", ", as HTTP allows. */
    @JvmStatic
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }

    /** Cronet takes only ASCII in headers: every other character becomes '?'. */
    @JvmStatic
    fun lossyConvertToAscii(text: String): String =
        String(CharArray(text.length) { i -> text[i].takeIf { it.code < 128 } ?: '?' })
}

package fi.selbenix.editions.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only letters and digits into a puzzle box; any other typed character is dropped.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val kept = StringBuilder(end - start)
        for (index in start until end) {
            val char = source[index]
            if (Character.isLetterOrDigit(char)) {
                kept.append(char)
            }
        }
        // null keeps the source as it is.
        return if (kept.length == end - start) null else kept
    }
}

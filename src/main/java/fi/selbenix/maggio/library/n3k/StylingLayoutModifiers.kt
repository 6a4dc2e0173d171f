/*
 * Holds an ordered list of layout modifiers and answers per-index questions by scanning the whole
 * list. The list is never changed in place; adding builds a new instance with the new entries
 * first.
 */
package fi.selbenix.maggio.library.n3k

internal data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }
    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    /**
     * Takes the first ForceHeight whose originalIndex matches, so an entry added later wins over
     * an older one for the same index; returns null when no entry matches.
     */
    fun forcedHeight(index: Int): kotlin.Double? = modifiers.find {
        it is StylingLayoutModifier.ForceHeight && it.originalIndex == index
    }.let { modifier ->
        if (modifier is StylingLayoutModifier.ForceHeight)
            modifier.height else null
    }

    fun shouldOmitPlaceholder(index: Int): Boolean =
        modifiers.any { it is StylingLayoutModifier.OmitPlaceholder && it.originalIndex == index }

    // New modifiers are placed before the existing ones.
    fun adding(other: List<StylingLayoutModifier>) = StylingLayoutModifiers(other + modifiers)

    companion object {
        val empty: StylingLayoutModifiers = StylingLayoutModifiers(modifiers = emptyList())
    }
}

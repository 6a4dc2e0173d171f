package fi.selbenix.maggio.library.ui.config

/**
 * Holds only the CaseMode that this section applies.
 */
internal data class SectionConfig(
    val case: CaseMode,
)

/*
 * Holds one section setting: the CaseMode used for its text.
 */
package fi.selbenix.maggio.library.ui.config

data class SectionConfig(
    val case: CaseMode,
)

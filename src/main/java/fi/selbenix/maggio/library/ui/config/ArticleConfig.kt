/*
 * Wraps the single CaseMode setting of the article configuration.
 */
package fi.selbenix.maggio.library.ui.config

data class ArticleConfig(

    val case: CaseMode,
)

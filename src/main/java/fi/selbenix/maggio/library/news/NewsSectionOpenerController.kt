package fi.selbenix.maggio.library.news

/**
 * Makes section openers for the news config's section base URL, against which relative section
 * URLs are resolved.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener = NewsSectionOpener(sectionBaseUrl)
}

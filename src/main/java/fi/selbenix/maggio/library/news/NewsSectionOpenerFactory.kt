package fi.selbenix.maggio.library.news

/** Makes the openers of section fronts that universal links lead to. */
interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}

// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// how a podcast show or episode is named.
package fi.selbenix.booklibraryui.feed

sealed class PodcastIdentifier {
    data class EpisodeRssId(val id: String) : PodcastIdentifier()
    data class FeedUrl(val url: String) : PodcastIdentifier()
}

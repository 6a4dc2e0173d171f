package fi.selbenix.maggio.library.news

import java.net.URL
import java.net.URLConnection

/**
 * Opens the connections NewsNetworking downloads articles and assets through.
 */
interface NewsNetworkingConnectionProvider {
    fun openConnection(url: URL): URLConnection
}

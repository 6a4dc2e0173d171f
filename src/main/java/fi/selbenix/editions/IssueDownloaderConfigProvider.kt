package fi.selbenix.editions

import fi.selbenix.common.appconfig.EditionsConfig

/**
 * The parts of the editions app configuration that the issue downloader reads: the app's key and
 * IV, used to decrypt an issue's metadata when its download info names no metadata IV.
 */
internal class IssueDownloaderConfigProvider(config: EditionsConfig) {
    val key: String? = config.key
    val iv: String? = config.iv
}

/*
 * Creates a MergeCaller for a given merge configuration, sharing this factory's scheduler and URL
 * factory. The caller is built only when the asset access Single emits, and an error from that
 * Single reaches the result.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory
) {
    fun make(configuration: NewsFeedMergeConfiguration): Single<MergeCaller> = this
        .assetAccess
        .map {
            // makeMerge keeps its default value.
            MergeCaller(
                assetAccess = it,
                config = configuration,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory
            )
        }
}

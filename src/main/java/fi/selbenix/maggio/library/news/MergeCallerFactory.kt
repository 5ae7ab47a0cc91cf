/*
 * Builds a merge caller for a given feed merge configuration once the shared asset access
 * resolves, reusing the scheduler and URL single factory it was created with for every caller it
 * makes.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> {
        return assetAccess.map { access ->
            MergeCaller(
                assetAccess = access,
                config = config,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory,
            )
        }
    }
}

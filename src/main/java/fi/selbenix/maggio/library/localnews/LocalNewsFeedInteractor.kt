/*
 * Builds one merged local news feed out of several tab feeds and reports the result to registered
 * listeners. update() reads the stored feed id list, turns each id into a feed provider through
 * the shared factory, and wraps them in a FeedsDataProvider. It then finds the merge function's
 * file path through the tab group config and the asset pack, creates a LocalNewsFeedProvider,
 * keeps it in a field and sends its result to each listener's success or failure callback.
 * Listeners are held only weakly, so the interactor does not keep them alive.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import java.io.File
import java.lang.ref.WeakReference

class LocalNewsFeedInteractor(
    private val tabGroupConfig: TabGroupConfig,
) {
    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> =
        Provider.localNewsFeedIdListManager
    private val feedProviderFactory: NewsFeedProviderFactory? = NewsFeedProviderFactoryHolder.factory
    /**
     * Entries whose listener has been garbage collected stay in the list; the notify methods skip
     * them but never remove them.
     */
    private val listeners = mutableListOf<WeakReference<LocalNewsFeedInteractorListener>>()
    private val assetPack: AssetPack? = AssetPackHolder.assetPack
    private var localNewsFeedProvider: LocalNewsFeedProvider? = null

    interface LocalNewsFeedInteractorListener {
        fun onUpdateContent(newsFeed: NewsFeed)

        fun onFailUpdatingContent(error: Exception)
    }

    private fun notifyListenersOnUpdateContent(newsFeed: NewsFeed) {
        listeners.forEach { it.get()?.onUpdateContent(newsFeed) }
    }

    private fun notifyListenersOnFailUpdatingContent(error: Exception) {
        listeners.forEach { it.get()?.onFailUpdatingContent(error) }
    }

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        // The identity check means the same object added twice is registered once; a collected
        // entry never matches.
        if (listeners.none { it.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        // Only the first match is removed, which is enough because addListener never stores the
        // same listener twice.
        listeners.firstOrNull { it.get() === listener }?.let { listeners.remove(it) }
    }

    fun update() {
        val feedsIds = localNewsFeedIdListManager.get()?.ids
        when {
            // A missing id list and an empty one are reported as separate errors, so listeners can
            // tell them apart.
            feedsIds == null -> notifyListenersOnFailUpdatingContent(Exception("Unable to get local feeds ids"))
            feedsIds.isEmpty() -> notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
            else -> {
                // Ids the factory cannot map are dropped without error, and a null factory gives
                // an empty list; for example, ids [a, b, c] with no provider for b give two
                // providers.
                val dataProviders =
                    feedsIds
                        .mapNotNull { feedId -> feedProviderFactory?.getNewsFeedProviderFromTabId(feedId) }
                        .toList()

                val dataProvider = FeedsDataProvider(dataProviders)
                val mergeFunctionAssetIdentifier = tabGroupConfig.feedMergeFunctionAsset
                    ?: return notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))

                val mergeFunctionPath = assetPack?.getFilePath(mergeFunctionAssetIdentifier)
                    ?: return notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))

                // The merge function is read from disk only when the merger needs it
                val localNewsFeedsMerger = LocalNewsFeedsMerger { Helpers.loadStringFromDisk(File(mergeFunctionPath)) }

                // The field is replaced on every update, but a Single from an earlier provider
                // still notifies listeners when it completes.
                localNewsFeedProvider =
                    LocalNewsFeedProvider(
                        tabGroupConfig.feedMergeFunctionFeedIdentifier,
                        dataProvider,
                        localNewsFeedsMerger,
                        feedProviderFactory?.feedTransformer,
                    )

                localNewsFeedProvider
                    ?.update()
                    ?.success(::notifyListenersOnUpdateContent)
                    ?.error { notifyListenersOnFailUpdatingContent(Exception(it)) }
            }
        }
    }
}

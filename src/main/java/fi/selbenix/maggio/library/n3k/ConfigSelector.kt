package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Emits the layout selection chosen from the newest app config together with the newest asset
 * access. A new value from either source recomputes it.
 */
class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>
) : Observable<ConfigSelector.Selection>() {

    private val specSubject: BehaviorSubject<Selection> = BehaviorSubject.create()

    sealed class Selection {
        abstract val specification: LayoutSpecification?

        data class Spec(override val specification: LayoutSpecification) : Selection()

        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }
    }

    data class N3KConfig(
        val layoutSpec: LayoutSpecification?,
        val assetName: String?,
    )

    init {
        /**
         * The asset is loaded on the io scheduler and parsed on the computation scheduler, and
         * results are delivered on the UI executor. Because the subject keeps the latest result,
         * late subscribers still get it.
         */
        Observable.combineLatest(appConfigObservable, assetAccessObservable) { n3kConfig, assetAccess -> n3kConfig to assetAccess }
            .observeOn(Schedulers.io())
            .map { (n3kConfig, assetAccess) ->
                loadConfigAsset(n3kConfig, assetAccess)
            }
            .observeOn(Schedulers.computation())
            .map(::processAsset)
            .map(::findSpecification)
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }

    /**
     * Null both before any result arrives and when no specification was found.
     */
    val layoutSpec: LayoutSpecification?
        get() = when (val spec = specSubject.value) {
            null -> null
            is Selection.Spec -> spec.specification
            Selection.NoSpecFound -> null
        }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        if (observer == null) return
        // Subscribers attach to the cached subject, so they share one pipeline and do not restart
        // it.
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            val appConfigs = AppConfigListenerObservable(userProfile)
                .map { appConfig ->
                    N3KConfig(
                        layoutSpec = appConfig.news3000Config,
                        assetName = appConfig.news3000Asset,
                    )
                }
                .distinctUntilChanged()
            // A new asset pack only triggers work when its assets directory changes.
            val packGen = AssetPackHolder.assetPackObservable.distinctUntilChanged { it.assetsDir }
            val assets = packGen.map(AssetAccess::expectingUninstalledAssetsLive)

            return ConfigSelector(appConfigObservable = appConfigs, assetAccessObservable = assets)
        }
    }
}

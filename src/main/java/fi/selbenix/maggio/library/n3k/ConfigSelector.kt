/*
 * Turns the app config stream and the asset pack stream into the current layout-specification
 * selection. Each pair of latest values looks up the named asset on the io scheduler, parses it as
 * JSON on the computation scheduler, prefers the asset's spec over the app config's, and hands the
 * result on the UI executor to a BehaviorSubject. Subscribers get the latest selection from that
 * subject, and layoutSpec reads it synchronously. A missing asset or a parse exception is logged
 * and falls back to the app config spec, or to NoSpecFound.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>
) : Observable<ConfigSelector.Selection>() {

    /**
     * Keeps the last selection, so late subscribers see it at once; its value stays null until the
     * first combined emission.
     */
    private val specSubject: BehaviorSubject<Selection> = BehaviorSubject.create()

    sealed class Selection {
        // Null only for NoSpecFound, so callers can read it without matching on the subtype.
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
         * combineLatest waits until both sources have emitted once, then reruns the whole chain
         * when either one changes.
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
     * Returns null both before any selection has arrived and when no spec was found.
     */
    val layoutSpec: LayoutSpecification?
        get() = when (val spec = specSubject.value) {
            null -> null
            is Selection.Spec -> spec.specification
            Selection.NoSpecFound -> null
        }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        if (observer == null) return
        // Subscribing to the subject, not the upstream chain, means every observer shares one
        // load-and-parse pipeline.
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            // Equal N3KConfig values are dropped by distinctUntilChanged, so an unchanged config
            // does not reload the asset.
            val appConfigs = AppConfigListenerObservable(userProfile)
                .map { appConfig ->
                    N3KConfig(
                        layoutSpec = appConfig.news3000Config,
                        assetName = appConfig.news3000Asset,
                    )
                }
                .distinctUntilChanged()
            // A new pack with the same assetsDir is ignored, so no new AssetAccess is built for
            // it.
            val packGen = AssetPackHolder.assetPackObservable.distinctUntilChanged { it.assetsDir }
            val assets = packGen.map(AssetAccess.Companion::newWithAssetPack)

            return ConfigSelector(appConfigObservable = appConfigs, assetAccessObservable = assets)
        }
    }
}

/**
 * The asset is null both when no name is configured and when the lookup finds nothing; config is
 * carried along so later steps can fall back.
 */
private fun loadConfigAsset(config: ConfigSelector.N3KConfig, access: AssetAccess): AssetLoadResult = AssetLoadResult(config, when (val assetName = config.assetName) {
    null -> null
    else -> when (val asset = access.data(assetName)) {
        null -> {
            Log.warn("News3000 config asset '" + assetName + "' not found in asset pack, " + appConfigFallback(config))
            null
        }
        else -> asset
    }
})

private fun processAsset(result: AssetLoadResult): AssetProcessingResult {
    val config = result.config

    // With no bytes there is nothing to parse, and findSpecification falls back to the app config
    // spec.
    val asset = result.asset ?: run {
        Log.debug("No asset found to process, returning null spec")
        return AssetProcessingResult(config, null) }

    val reader = InputStreamReader(ByteArrayInputStream(asset))
    // A new Gson with the type adapters registered is built for every asset that is processed.
    val gson = GsonBuilder().apply { registerTypeAdapters(this) }.create()
    try {
        // Gson returns null from fromJson when the input is empty.
        val spec = gson.fromJson(reader, LayoutSpecification::class.java) ?: run {
            Log.warn("Got null object from parsing News3000 config asset, " + appConfigFallback(config))
            return AssetProcessingResult(config, null) }

        Log.debug("Using N3K config found in asset")
        return AssetProcessingResult(config, spec)
    } catch (error: Exception) {
        Log.warn("Exception parsing News3000 asset, " + appConfigFallback(config) + ": " + error)
        return AssetProcessingResult(config, null)
    } finally {
        // Runs on every path, including the early returns inside try.
        reader.close()
    }
}

/**
 * If the asset parsed and the app config also has a spec, the asset's spec wins.
 */
private fun findSpecification(result: AssetProcessingResult): ConfigSelector.Selection = when {
    result.spec != null -> ConfigSelector.Selection.Spec(result.spec)
    result.config.layoutSpec != null -> ConfigSelector.Selection.Spec(result.config.layoutSpec)
    else -> ConfigSelector.Selection.NoSpecFound
}

/**
 * Used only for log text, and it matches the fallback order in findSpecification.
 */
private fun appConfigFallback(config: ConfigSelector.N3KConfig) = when {
    config.layoutSpec != null -> "falling back on config from app config"
    else -> "not found in app config either, not using News3000"
}

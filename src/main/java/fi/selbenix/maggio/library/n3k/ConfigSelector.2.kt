package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

internal class ConfigSelector(private val config: Config) {
    internal data class N3KConfig(val assetName: String?, val layoutSpec: LayoutSpecification?)

    internal fun selectedConfig(): N3KConfig? {
        val layoutSpec = config.n3kConfig?.layoutSpec

        /**
         * An explicit false wins over an asset name or dualOrientation style; a missing config or
         * missing flag does not disable here.
         */
        if (config.n3kConfig?.enable == false) {
            Log.debug("News3000 explicitly disabled in manifest, not using News3000")
            return null
        }

        val assetName = config.n3kConfig?.asset

        // Either N3K must be explicitly enabled by specifying an asset name, or '"enable": true' must be set.
        if (assetName == null && config.n3kConfig?.enable != true && config.globalEditionOptions.style?.get("dualOrientation") != true) {
            Log.debug("News3000 not explicitly enabled in manifest, not using News3000")
            return null
        }

        /**
         * Either field may be null; the asset name is resolved later and the layout spec is the
         * fallback.
         */
        return N3KConfig(assetName, layoutSpec)
    }

    internal sealed class Selection {
        data class Spec(val spec: LayoutSpecification) : Selection()
        object NoSpecFound : Selection()
    }
}

internal data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)
internal data class AssetProcessingResult(val config: ConfigSelector.N3KConfig, val spec: LayoutSpecification?)

/**
 * A null asset name gives a null asset without a warning; only a named asset that cannot be found
 * is logged.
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

    // With no asset bytes the result carries a null spec, so findSpecification falls back on the
    // app config spec.
    val asset = result.asset ?: run {
        Log.debug("No asset found to process, returning null spec")
        return AssetProcessingResult(config, null) }

    val reader = InputStreamReader(ByteArrayInputStream(asset))
    val gson = GsonBuilder().apply { registerTypeAdapters(this) }.create()
    try {
        // Gson returns null for empty input, which is treated the same as a parse failure.
        val spec = gson.fromJson(reader, LayoutSpecification::class.java) ?: run {
            Log.warn("Got null object from parsing News3000 config asset, " + appConfigFallback(config))
            return AssetProcessingResult(config, null) }

        Log.debug("Using N3K config found in asset")
        return AssetProcessingResult(config, spec)
    } catch (error: Exception) {
        Log.warn("Exception parsing News3000 asset, " + appConfigFallback(config) + ": " + error)
        return AssetProcessingResult(config, null)
    } finally {
        reader.close()
    }
}

/**
 * A spec parsed from the asset takes priority over the one embedded in the app config.
 */
private fun findSpecification(result: AssetProcessingResult): ConfigSelector.Selection = when {
    result.spec != null -> ConfigSelector.Selection.Spec(result.spec)
    result.config.layoutSpec != null -> ConfigSelector.Selection.Spec(result.config.layoutSpec)
    else -> ConfigSelector.Selection.NoSpecFound
}

private fun appConfigFallback(config: ConfigSelector.N3KConfig) = when {
    config.layoutSpec != null -> "falling back on config from app config"
    else -> "not found in app config either, not using News3000"
}

/*
 * Pairs an N3KConfig with the LayoutSpecification processed for it, which may be null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.n3k.ConfigSelector.N3KConfig

internal data class AssetProcessingResult(val config: N3KConfig, val spec: LayoutSpecification?)

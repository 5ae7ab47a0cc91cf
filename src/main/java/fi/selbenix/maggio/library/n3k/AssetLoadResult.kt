/*
 * Pairs an N3KConfig with its loaded asset bytes, which may be null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.ConfigSelector.N3KConfig

internal data class AssetLoadResult(val config: N3KConfig, val asset: ByteArray?)

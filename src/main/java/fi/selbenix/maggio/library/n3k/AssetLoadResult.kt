/*
 * Pairs an N3KConfig with its asset bytes, which may be null.
 */
package fi.selbenix.maggio.library.n3k

data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)

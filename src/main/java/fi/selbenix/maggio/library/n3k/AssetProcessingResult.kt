/*
 * Pairs an N3KConfig with its LayoutSpecification, which may be null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

data class AssetProcessingResult(val config: ConfigSelector.N3KConfig, val spec: LayoutSpecification?)

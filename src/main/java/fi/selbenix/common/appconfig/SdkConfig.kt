package fi.selbenix.common.appconfig

/** A configuration that the SDK's config service hands to one of its modules. */
interface SdkConfig {
    /** The app's identifier at the ad server; null when the module shows no ads. */
    val adsIdentifier: String?
}

package fi.selbenix.maggio.library

/**
 * Which optional modules this build of the app holds. A module that is left out is never created,
 * whatever the app config names.
 */
object Dependencies {
    val hasBooks = true
    val hasGoogleAds = true
    val hasAppnexus = false
    val hasSmartAds = false
    val hasFirebaseAnalytics = true
    val hasBraze = true
    val hasParsely = false
    val hasMarfeel = false
    val hasUserReportAnalytics = false
    val hasBlueConicAnalytics = false
}

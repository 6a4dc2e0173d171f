package fi.selbenix.maggio.library.paywall

/**
 * Told when the paywall's state changes as a whole: the user's entitlements or the meter.
 */
interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(paywall: NewsPaywall)
}

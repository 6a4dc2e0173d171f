package fi.selbenix.maggio.library.paywall

/** The app config's "meter" under "paywall": the news paywall's meter settings. */
class NewsPaywallMeterConfig

package fi.selbenix.maggio.library.news

/**
 * The page a purchase flow view opens on; [value] is what the flow's page is told.
 */
enum class PurchaseFlowType(val value: String) {
    PAYWALL("paywall"),
    PURCHASE("purchase"),
    SIGN_IN("sign-in"),
    REGISTER("register"),
}

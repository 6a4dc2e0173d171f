/*
 * Keeps named ad view providers and pushes shared state to every one of them: ad data from the
 * optional observable, the consent strings and the Android context. Only providers already
 * registered receive an update, so registration should come before those updates.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

class AdViewProviderRegistry(
    adDataObservable: Observable<Map<*, *>>?
) : PrivacyPolicyConsentListener {

    private var context: Context? = null
    private val registeredAdProviders = mutableMapOf<String, AdViewProvider>()
    private val disposeBag = CompositeDisposable()

    init {
        // With no observable, providers get ad data only through direct adDataChanged calls.
        adDataObservable?.subscribeBy { adDataChanged(it) }?.disposeIn(disposeBag)
    }

    fun registerAdProvider(providerName: String, adProvider: AdViewProvider) {
        // The first registration wins; a duplicate name is logged and ignored, and the earlier
        // provider stays.
        if (registeredAdProviders.containsKey(providerName)) {
            Log.warn("Ad provider already registered: $providerName")
            return
        }
        registeredAdProviders[providerName] = adProvider
    }

    fun adDataChanged(adData: Map<*, *>) {
        registeredAdProviders.values.forEach { it.setAdData(adData) }
    }

    fun createAdView(
        providerName: String,
        unitId: String,
        width: Int,
        height: Int,
        preload: Boolean,
        adViewProviderOptions: AdViewProviderOptions
    ): AdViewContainer? {
        val adProvider = registeredAdProviders[providerName]
        if (adProvider == null) {
            return null
        }
        // Callers get null both for an unknown name and for a preload request to a provider that
        // cannot preload.
        if (preload && !adProvider.supportsPreload) {
            return null
        }
        return adProvider.createAdView(unitId, width, height, adViewProviderOptions)
    }

    override fun onPrivacyPolicyChanged(
        iabConsentString: String,
        usPrivacyConsentString: String,
        acceptedConsentKeys: List<String>
    ) {
        // Overwrites both consent strings on every registered provider with the latest values.
        for (apiProvider in registeredAdProviders.values) {
            apiProvider.iabConsentString = iabConsentString
            apiProvider.usPrivacyConsentString = usPrivacyConsentString
        }
    }

    fun updateContext(previousContext: Context, updatedContext: Context?) {
        // Applies when the caller's previous context is the one stored here, or when a non-null
        // context arrives. A null update paired with a stale previousContext is ignored, so only
        // the matching owner can clear the context.
        if (previousContext == context || updatedContext != null) {
            context = updatedContext
            registeredAdProviders.values.forEach {
                it.context = context
            }
        }
    }
}

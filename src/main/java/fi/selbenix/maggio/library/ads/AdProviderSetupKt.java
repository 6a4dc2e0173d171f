/*
 * Builds the banner ad provider registry from the app config, the entitlements ad data and the
 * privacy consent. configureBannerAdProviders creates an AdViewProviderRegistry that is fed by the
 * entitlements ad-data observable. It pushes the current consent into the registry, or empty
 * values when there is no consent source, and then calls setupBannerAdProviders. That method
 * registers "richie" when an AdManager is available, then the Google, Appnexus and Smartads
 * providers whose Dependencies flag is set, each under its own getId(). A provider whose creation
 * throws is logged and skipped, so the registry can hold fewer providers than the flags enable.
 */
package fi.selbenix.maggio.library.ads;

import fi.selbenix.ads.AdManager;
import fi.selbenix.appnexus.AppnexusAdViewProvider;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.Log;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.googleads.GoogleAdViewProvider;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.smartads.SmartadsAdViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function0;

public final class AdProviderSetupKt {
    // A provider that fails to be created is logged and left out of the list.
    private static final void addProvider(final List<AdViewProvider> list, Function0<? extends AdViewProvider> function0) {
        try {
            list.add(function0.invoke());
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Any of the three arguments may be null. A null appConfig gives a null adProviderConfig,
     * which is still passed to every provider constructor, and a null entitlementsProvider gives
     * the registry a null observable.
     */
    public static final AdViewProviderRegistry configureBannerAdProviders(AppConfig appConfig, final EntitlementsProvider entitlementsProvider, PrivacyPolicyConsentInterface privacyPolicyConsentInterface) {
        String adProviderConfig = appConfig != null ? appConfig.adProviderConfig : null;
        final AdViewProviderRegistry adViewProviderRegistry = new AdViewProviderRegistry(entitlementsProvider != null ? entitlementsProvider.getAdDataObservable() : null);
        if (privacyPolicyConsentInterface != null) {
            // Seeds the registry with the current consent before any provider is registered. The
            // listener added next delivers later changes.
            adViewProviderRegistry.onPrivacyPolicyChanged(privacyPolicyConsentInterface.getIabString(), privacyPolicyConsentInterface.getUsString(), privacyPolicyConsentInterface.getAcceptedKeys());
            privacyPolicyConsentInterface.addListener(adViewProviderRegistry);
        } else {
            // With no consent source, the registry gets empty strings and no accepted keys, and it
            // is never subscribed for updates.
            EmptyList emptyList = EmptyList.INSTANCE;
            adViewProviderRegistry.onPrivacyPolicyChanged("", "", emptyList);
        }
        setupBannerAdProviders(adViewProviderRegistry, adProviderConfig, appConfig);
        return adViewProviderRegistry;
    }

    /**
     * The list follows the order Google, Appnexus, Smartads, and each entry is gated by its
     * Dependencies flag. Because each creation runs inside addProvider, a failure drops only that
     * one provider.
     */
    private static final List<AdViewProvider> createAdProviders(final String adProviderConfig, final AppConfig appConfig) {
        ArrayList arrayList = new ArrayList();
        if (Dependencies.INSTANCE.getHasGoogleAds()) {
            addProvider(arrayList, () -> createGoogleAdProvider(adProviderConfig, appConfig));
        }
        if (Dependencies.INSTANCE.getHasAppnexus()) {
            addProvider(arrayList, () -> createAppnexusAdProvider(adProviderConfig));
        }
        if (Dependencies.INSTANCE.getHasSmartAds()) {
            addProvider(arrayList, () -> createSmartadsAdProvider(adProviderConfig));
        }
        return arrayList;
    }

    private static final AdViewProvider createGoogleAdProvider(String adProviderConfig, AppConfig appConfig) {
        Set disabledSDKs;
        // Falls back to an empty set when either the config or its disabledSDKs is null, so
        // GoogleAdViewProvider always receives a non-null set.
        if (appConfig == null || (disabledSDKs = appConfig.disabledSDKs) == null) {
            disabledSDKs = EmptySet.INSTANCE;
        }
        return new GoogleAdViewProvider(adProviderConfig, disabledSDKs);
    }

    private static final AdViewProvider createAppnexusAdProvider(String adProviderConfig) {
        return new AppnexusAdViewProvider(adProviderConfig);
    }

    private static final AdViewProvider createSmartadsAdProvider(String adProviderConfig) {
        return new SmartadsAdViewProvider(adProviderConfig);
    }

    private static final void setupBannerAdProviders(AdViewProviderRegistry adViewProviderRegistry, String adProviderConfig, AppConfig appConfig) {
        // When the provider yields no AdManager, "richie" is not registered and only the SDK
        // providers are added.
        AdManager adManager = Provider.INSTANCE.getAdManager().get();
        if (adManager != null) {
            adViewProviderRegistry.registerAdProvider("richie", new RichieAdViewProvider(adManager));
        }
        for (AdViewProvider adViewProvider : createAdProviders(adProviderConfig, appConfig)) {
            adViewProviderRegistry.registerAdProvider(adViewProvider.getId(), adViewProvider);
        }
    }
}

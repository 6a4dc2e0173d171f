/*
 * Builds the analytics context maps that go with news events: user token, privacy consent state,
 * consent strings, entitlement data, and optionally article and section data. The no-argument
 * overload builds the base map, and the two-argument overload adds "article" and "section" keys on
 * top of it. The article-only overload turns a feed article into a map and delegates with no
 * screen. The consent source and the entitlements provider may be null and then give empty or
 * absent values, but the token gateway may not.
 */
package fi.selbenix.maggio.library.news.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.TokenGateway;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class NewsArticleAnalyticsDataAggregator {
    private final PrivacyPolicyConsentInterface privacyPolicyConsent;
    private final TokenGateway userTokenGateway;
    private final EntitlementsProvider entitlementsProvider;

    /**
     * Fails fast with a NullPointerException if the token gateway is null, because every context
     * map reads a token from it.
     */
    public NewsArticleAnalyticsDataAggregator(
            TokenGateway userTokenGateway,
            final PrivacyPolicyConsentInterface privacyPolicyConsent,
            final EntitlementsProvider entitlementsProvider
    ) {
        super();

        this.userTokenGateway = Objects.requireNonNull(userTokenGateway);
        this.privacyPolicyConsent = privacyPolicyConsent;
        this.entitlementsProvider = entitlementsProvider;
    }

    public Map<String, Object> analyticsContextJson() {
        final Map<String, Object> analyticsContext = new HashMap<>();
        // A missing consent source and a null key list are both treated as "nothing accepted", so
        // later steps can use the collection without null checks.
        Collection<String> consentKeys = privacyPolicyConsent != null ? privacyPolicyConsent.getAcceptedKeys() : null;
        if (consentKeys == null) {
            consentKeys = Collections.emptyList();
        }

        // The "entitlements" key appears only when a provider exists; a provider that returns null
        // data yields an empty map rather than null.
        if (entitlementsProvider != null) {
            final Map<?, ?> entitlementAnalyticsData = entitlementsProvider.getAnalyticsData();
            analyticsContext.put("entitlements", entitlementAnalyticsData == null ? new HashMap<>() : entitlementAnalyticsData);
        }
        analyticsContext.put("richie_user_token", userTokenGateway.getToken());
        // Derived from the keys alone: an empty list, including one from a missing consent source,
        // gives false.
        analyticsContext.put("privacy_policy_consent", !consentKeys.isEmpty());
        analyticsContext.put("privacy_policy_consent_keys", consentKeys);
        final String iabString = privacyPolicyConsent != null ? privacyPolicyConsent.getIabString() : null;
        // Absent IAB and US strings are written as "" so both keys are always present with a
        // String value.
        analyticsContext.put("iab_tc_string", iabString != null ? iabString : "");
        final String usString = privacyPolicyConsent != null ? privacyPolicyConsent.getUsString() : null;
        analyticsContext.put("us_tc_string", usString != null ? usString : "");
        return analyticsContext;
    }

    public Map<String, Object> analyticsContextJson(final @NonNull NewsArticleFeedArticle article) {
        final Map<?, ?> articleData = NewsAnalyticsHelperKt.analyticsDataFromArticle(article);
        // Copies the helper's map into an insertion-ordered map; if the helper returns null, the
        // "article" key maps to null. No screen is passed, so the section data comes from a null
        // tab configuration.
        return analyticsContextJson(articleData != null ? new LinkedHashMap<Object, Object>(articleData) : null, null);
    }

    public Map<String, Object> analyticsContextJson(
            final Map<?, ?> article,
            final TabConfiguration screen
    ) {
        final Map<?, ?> sectionData = NewsAnalyticsHelperKt.analyticsSectionDataFromTabConfig(screen);
        // Copies the section data into an insertion-ordered map, keeping null when the helper
        // returns null.
        final Map<?, ?> screenData = sectionData != null ? new LinkedHashMap<Object, Object>(sectionData) : null;
        final Map<String, Object> analyticsContext = analyticsContextJson();

        // Added after the base map is built, so these two keys overwrite any base entries with the
        // same names.
        analyticsContext.put("article", article);
        analyticsContext.put("section", screenData);

        return analyticsContext;
    }
}

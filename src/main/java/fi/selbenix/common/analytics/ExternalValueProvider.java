/*
 * Defines how the library gets analytics identifiers and context from the host app: an
 * implementation returns a Values holder. In that holder, the app set identifier, consent
 * provider, instance id and install identifier are fixed at construction. The attribute map and
 * the signed-in flag can still change later through setters. Anyone holding the same Values object
 * sees those later changes.
 */
package fi.selbenix.common.analytics;

import fi.selbenix.common.analytics.http.HttpEventLogger;

import java.util.Map;

/**
 * Provider for external event values used by the library.
 */
public interface ExternalValueProvider {

    public Values getValues();

    /**
     * External values.
     */
    public static final class Values {
        private final String appSetIdentifier;
        private final HttpEventLogger.PrivacyPolicyConsentProvider privacyPolicyConsentProvider;
        private final String firebaseInstanceId;
        private final AppInstallIdentifier appInstallIdentifier;
        /**
         * Stays null until setExternalAttributes is called, so getExternalAttributes returns null
         * when no map was set, and callers must handle that.
         */
        private Map<String, ? extends Object> externalAttributes = null;
        /**
         * Defaults to false until setSignedIn is called.
         */
        private boolean isSignedIn = false;

        /**
         * Constructs an analytics ExternalValues object with the given identifiers.
         */
        public Values(String appSetIdentifier,
                      HttpEventLogger.PrivacyPolicyConsentProvider privacyPolicyConsentProvider,
                      String firebaseInstanceId, AppInstallIdentifier appInstallIdentifier) {
            this.appSetIdentifier = appSetIdentifier;
            this.privacyPolicyConsentProvider = privacyPolicyConsentProvider;
            this.firebaseInstanceId = firebaseInstanceId;
            this.appInstallIdentifier = appInstallIdentifier;
        }

        public final void setExternalAttributes(Map<String, ? extends Object> externalAttributes) {
            this.externalAttributes = externalAttributes;
        }
        public final Map<String, Object> getExternalAttributes() {
            // The unchecked cast only changes the declared type for callers; the stored map itself
            // is returned, so changes made through it show up in this holder.
            return (Map<String, Object>) externalAttributes;
        }

        public final boolean isSignedIn() {
            return isSignedIn;
        }

        public final void setSignedIn(boolean isSignedIn) {
            this.isSignedIn = isSignedIn;
        }

        public final String getAppSetIdentifier() {
            return appSetIdentifier;
        }

        public final String getFirebaseInstanceId() {
            return firebaseInstanceId;
        }

        public final AppInstallIdentifier getAppInstallIdentifier() {
            return appInstallIdentifier;
        }

        public final HttpEventLogger.PrivacyPolicyConsentProvider getPrivacyPolicyConsentProvider() {
            return privacyPolicyConsentProvider;
        }
    }
}

/*
 * Forwards app analytics events to Firebase Analytics following the "firebase" section of the HTTP
 * analytics configuration, and create builds the logger from that section. Each incoming event is
 * matched by name against the event specs. Each matching spec's parameter templates are rendered
 * with Mustache against the event's attributes merged with the external ones. The external
 * attributes also feed the user property and user id templates, which are pushed again on session
 * start and on every attribute change. Collection is switched through the isEnabled setter, which
 * follows the config's disabled flag and privacy consent changes.
 */
package fi.selbenix.firebaseanalytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.UnsafeCastKt
import fi.selbenix.common.utils.LetsKt

import java.util.Objects

internal class FirebaseAnalyticsEventLogger(
    context: Context,
    private val firebaseAnalytics: FirebaseAnalytics,
    isEnabled: Boolean,
    private val eventSpecs: List<EventSpec>,
    private val userIdSpec: UserIdSpec?,
    private val userPropertySpecs: Map<String, String>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val requiredPrivacyPolicyConsentKey: String?
) : LibraryEventLogger {

    private val renderer = HttpEventMustacheBodyRenderer
    /**
     * Shared by event parameters, user properties and the user id; it keeps insertion order, and a
     * later put replaces an earlier value for the same key.
     */
    private val externalAttributes: MutableMap<String, Any> = LinkedHashMap()
    private var isDisabled = false

    /**
     * The custom setter mirrors every assignment into Firebase's collection switch, so each
     * assignment reaches Firebase even when the value is unchanged.
     */
    private var isEnabled = isEnabled
        private set(value) {
            field = value
            firebaseAnalytics.setAnalyticsCollectionEnabled(value)
        }

    private val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
        override fun onPrivacyPolicyChanged(iabConsentString: String, usPrivacyConsentString: String, acceptedConsentKeys: List<String>) {
            // The IAB string is stored on every change, even when no consent key is configured.
            AnalyticsUtils.setIabConsentString(context, iabConsentString)

            LetsKt.allLetTuple<PrivacyPolicyConsentInterface, String>(privacyPolicyConsent, requiredPrivacyPolicyConsentKey)?.let { (consent: PrivacyPolicyConsentInterface, key: String) ->
                this@FirebaseAnalyticsEventLogger.isEnabled = !isDisabled && consent.hasPrivacyConsentForKey(key)
            }
        }
    }

    init {
        // A property initializer does not run the setter, so this self-assignment is what first
        // applies the state to Firebase.
        this.isEnabled = isEnabled
        privacyPolicyConsent?.addListener(privacyPolicyConsentListener)
    }

    override fun onEvent(event: Event) {
        if (!isEnabled) {
            return
        }

        // Several specs may share a trigger, so one event can log several Firebase events.
        eventSpecs.forEach {
            if (it.triggers.contains(event.name)) {
                evaluateEventSpec(it, event)
            }
        }
    }

    private fun evaluateEventSpec(spec: EventSpec, event: Event) {
        // Logging of this spec also stops when the logger-wide consent key lacks consent, whatever
        // isEnabled says.
        privacyPolicyConsent?.let { consent ->
            requiredPrivacyPolicyConsentKey?.let { key ->
                if (!consent.hasPrivacyConsentForKey(key)) {
                    return
                }
            }
        }

        val bundle = Bundle()

        spec.parameters.forEach {
            val (bundleKey, mustacheTemplate) = it
            // Map.plus lets external values override event attributes with the same key. For
            // example, event {id=1} plus external {id=2} renders id as 2. With no event attributes
            // and no external ones, the context is null.
            val attributes = event.attributes?.plus(externalAttributes) ?: externalAttributes.ifEmpty { null }

            @Suppress("UNCHECKED_CAST")
            val value = renderer.renderTemplate(mustacheTemplate, attributes as Map<String, Any>?)
                ?.let { StringKt.prefix(it, 100) }
                ?: ""
            // A template that renders to null is still sent, as an empty string.
            bundle.putString(bundleKey, value)
        }

        firebaseAnalytics.logEvent(spec.event, bundle)
    }

    override fun addExternalAttributes(attributes: Map<String, Any>) {
        externalAttributes.putAll(attributes)
        updateUserProperties()
    }

    override fun removeExternalAttribute(key: String) {
        externalAttributes.remove(key)
        updateUserProperties()
    }

    override fun startSession() {
        updateUserProperties()
    }

    override fun resumeSession() {
        // nop
    }

    override fun endSession() {
        // nop
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        // handled by user id
    }

    override fun onCreate(context: Context) {
        // not needed
    }

    private fun currentUserId(externalAttributes: Map<String, Any>?): String? {
        val userIdSpec = userIdSpec ?: return null

        // Don't include the user id in case we are dependent on a privacy policy consent key and that
        // consent hasn't been collected yet.
        val requiredPrivacyPolicyConsentKey = userIdSpec.requiredPrivacyPolicyConsentKey
        privacyPolicyConsent?.let {
            if (requiredPrivacyPolicyConsentKey != null && !it.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)) {
                return null
            }
        }

        // An empty render becomes null, so setUserId clears the id.
        return renderer.renderTemplate(
            value = userIdSpec.value,
            context = externalAttributes
        )?.takeIf { it.isNotEmpty() }
    }

    private fun updateUserProperties() {
        userPropertySpecs.forEach {
            val (key, mustacheTemplate) = it
            val value = renderer.renderTemplate(
                value = mustacheTemplate,
                context = externalAttributes
            ) ?: ""
            // Empty values are sent as null, which clears that user property in Firebase.
            firebaseAnalytics.setUserProperty(key, value.ifEmpty { null })
        }

        firebaseAnalytics.setUserId(currentUserId(externalAttributes))
    }

    companion object {
        fun create(context: Context, configuration: HttpAnalyticsConfiguration, privacyPolicyConsent: PrivacyPolicyConsentInterface?): FirebaseAnalyticsEventLogger {
            val externalConfig = configuration.external?.get("firebase")

            // A missing or non-Boolean disabled entry counts as false.
            val isDisabled = externalConfig?.get("disabled") as? Boolean ?: false

            val eventSpecs = externalConfig?.get("events")
                ?.let { UnsafeCastKt.safeUncheckedCast<List<*>>(it) }
                ?.let { parseEventSpecs(it) }
                ?: emptyList()

            val userIdSpec = parseUserIdSpec(externalConfig)

            val userPropertySpecs = externalConfig?.get("user_properties")
                ?.let { UnsafeCastKt.safeUncheckedCast<Map<String, String>>(it) }
                ?: emptyMap()

            val requiredPrivacyPolicyConsentKey = externalConfig?.get("required_privacy_policy_consent_key") as? String
            // Example: with key "ads" and consent not given, collection starts off. With no key or
            // no consent interface it starts on, unless disabled is true.
            val isEnabled = run {
                if (requiredPrivacyPolicyConsentKey != null && privacyPolicyConsent != null) {
                    privacyPolicyConsent.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)
                } else {
                    true
                }
            } && !isDisabled

            // isDisabled is assigned after construction through also, because the constructor
            // takes only the combined isEnabled.
            return FirebaseAnalyticsEventLogger(
                context = context,
                firebaseAnalytics = Objects.requireNonNull(FirebaseAnalytics.getInstance(context)),
                isEnabled = isEnabled,
                eventSpecs = eventSpecs,
                userIdSpec = userIdSpec,
                userPropertySpecs = userPropertySpecs,
                privacyPolicyConsent = privacyPolicyConsent,
                requiredPrivacyPolicyConsentKey = requiredPrivacyPolicyConsentKey
            ).also { it.isDisabled = isDisabled }
        }
    }
}

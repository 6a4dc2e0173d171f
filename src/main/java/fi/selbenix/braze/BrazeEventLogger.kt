/*
 * Sends selected analytics events to Braze as custom events, but only while a user id can be read
 * from the "UserToken" JWT and any required privacy consent is granted. `create` reads the "braze"
 * config map, parses its event specs and builds the logger. `init` puts Braze into delayed
 * initialization. `updateBrazeState` then switches Braze on, changes its user or wipes it; it runs
 * on `onCreate`, on each external attribute change and on each consent change. `onEvent` matches
 * specs by trigger name, and `evaluateEventSpec` renders their parameter templates against the
 * event and external attributes.
 */
package fi.selbenix.braze

import android.app.Application
import android.content.Context
import android.util.Base64
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.UnsafeCastKt
import org.json.JSONObject

/**
 * Instances come only from `create`; the `init` block requires an `Application` context.
 */
class BrazeEventLogger private constructor(
    private val context: Context,
    private val eventSpecs: List<EventSpec>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val requiredPrivacyPolicyConsentKey: String?,
) : LibraryEventLogger {

    companion object {

        /**
         * Returns null and logs a warning when the configuration has no "braze" entry; a missing
         * "events" list gives no specs, and a non-String consent key is treated as absent.
         */
        fun create(
            context: Context,
            configuration: HttpAnalyticsConfiguration,
            ppci: PrivacyPolicyConsentInterface?,
        ): BrazeEventLogger? {
            val brazeConfig = configuration.external?.get("braze")
            // A malformed entry (for example one missing its "trigger" string) makes the casts in
            // `parseEventSpecs` throw out of `create`.
            val eventSpecs = brazeConfig?.get("events")?.let { UnsafeCastKt.safeUncheckedCast<List<Any?>>(it) }?.let { parseEventSpecs(it) } ?: emptyList()
            val requiredPrivacyPolicyConsentKey = brazeConfig?.get("required_privacy_policy_consent_key") as? String
            return if (brazeConfig != null) {
                BrazeEventLogger(
                    context = context,
                    eventSpecs = eventSpecs,
                    privacyPolicyConsent = ppci,
                    requiredPrivacyPolicyConsentKey = requiredPrivacyPolicyConsentKey
                )
            } else {
                Log.warn { "Missing key: braze" }
                null
            }
        }
    }

    private val renderer = HttpEventMustacheBodyRenderer
    /**
     * Shared state written by `addExternalAttributes` and `removeExternalAttribute`; its
     * "UserToken" value decides the Braze user, and all of its values are fed to parameter
     * templates.
     */
    private val externalAttributes = mutableMapOf<String, Any>()
    /**
     * True only between a successful switch-on and the next wipe in `updateBrazeState`; while
     * false, events are dropped.
     */
    private var brazeInitialized = false

    /**
     * Takes the second dot-separated segment of the token, decodes it as URL-safe Base64, parses
     * it as JSON and returns its non-empty "sub" field. A token without a second segment gives
     * null, and any decode or parse error is logged and also gives null.
     */
    private fun currentJwtSub(): String? {
        return try {
            val jwt = externalAttributes["UserToken"] as? String ?: return null
            val parts = jwt.split(".")
            val payloadJson = parts.getOrNull(1)?.let { Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP) }
            val payload = payloadJson?.let { JSONObject(it.toString(Charsets.UTF_8)) }

            payload?.optString("sub")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
    }

    private fun evaluateEventSpec(
        spec: EventSpec,
        event: Event,
    ) {
        if (!brazeInitialized) return
        // With `+`, the right-hand map wins on duplicate keys, so external attributes override
        // event attributes of the same name. If the event has no attributes and there are no
        // external ones, null is passed to the renderer.
        val combinedAttributes = event.attributes?.let { it + externalAttributes } ?: externalAttributes.ifEmpty { null }
        // A template that renders to null is sent as an empty string, so every configured
        // parameter key is always present.
        val params = spec.parameters.mapValues { (_, templ) ->
            @Suppress("UNCHECKED_CAST")
            renderer.renderTemplate(templ, combinedAttributes as Map<String, Any>?) ?: ""
        }
        Braze.getInstance(context).logCustomEvent(spec.event, BrazeProperties(params))
    }

    private fun updateBrazeState() {
        val userId = currentJwtSub()
        // Consent is only checked when both a key and a consent interface exist; otherwise it
        // counts as granted.
        val hasConsent = if (this.requiredPrivacyPolicyConsentKey != null && this.privacyPolicyConsent != null) {
            this.privacyPolicyConsent.hasPrivacyConsentForKey(this.requiredPrivacyPolicyConsentKey)
        } else {
            true
        }

        if (userId != null && hasConsent) {
            // The flag makes this setup run once per switch-on, not on every attribute change.
            if (!brazeInitialized) {
                Braze.disableDelayedInitialization(context)

                // Let the back button and clicks outside the modal dismiss in-app messages
                BrazeInAppMessageManager.getInstance().apply {
                    setBackButtonDismissesInAppMessageView(true)
                    setClickOutsideModalViewDismissInAppMessageView(true)
                }

                brazeInitialized = true
            }
            // `changeUser` is skipped when Braze already has this id.
            if (Braze.getInstance(context).currentUser?.userId != userId) {
                Braze.getInstance(context).changeUser(userId)
            }
        } else {
            // Losing the user id or the consent wipes Braze's local data and returns it to delayed
            // initialization, so a later valid state sets it up again from scratch.
            if (brazeInitialized) {
                Braze.wipeData(context)
                Braze.enableDelayedInitialization(context)
                brazeInitialized = false
            }
        }
    }

    /**
     * Ignores the consent details it receives and re-checks the state with `privacyPolicyConsent`.
     */
    private val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
        override fun onPrivacyPolicyChanged(
            iabConsentString: String,
            usPrivacyConsentString: String,
            acceptedConsentKeys: List<String>,
        ) {
            updateBrazeState()
        }
    }

    /**
     * Braze stays in delayed initialization until `updateBrazeState` finds both a user id and
     * consent.
     */
    init {
        privacyPolicyConsent?.addListener(privacyPolicyConsentListener)

        require(context is Application) { "BrazeEventLogger requires Application context, but received ${context.javaClass.simpleName}" }
        Braze.enableDelayedInitialization(context)

        context.registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())
    }

    /**
     * Existing keys are overwritten; the state is re-checked because "UserToken" may have changed.
     */
    override fun addExternalAttributes(attributes: Map<String, Any>) {
        externalAttributes.putAll(attributes)
        updateBrazeState()
    }

    override fun endSession() {
        // NO-OP
    }

    override fun onCreate(context: Context) {
        updateBrazeState()
    }

    /**
     * One event can fire several specs, and names must match a trimmed trigger exactly.
     */
    override fun onEvent(event: Event) {
        eventSpecs.forEach { spec ->
            if (spec.triggers.contains(event.name)) {
                evaluateEventSpec(spec, event)
            }
        }
    }

    override fun removeExternalAttribute(key: String) {
        externalAttributes.remove(key)
        updateBrazeState()
    }

    override fun resumeSession() {
        // NO-OP
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        // NO-OP
    }

    override fun startSession() {
        // NO-OP
    }
}

/**
 * Entries that are not maps are skipped. A trigger of "a, b" becomes ["a", "b"].
 */
fun parseEventSpecs(rawEvents: List<*>): List<EventSpec> {
    val specs = mutableListOf<EventSpec>()

    rawEvents.forEach {
        val rawEvent = it as? Map<*, *> ?: return@forEach

        val triggers = (rawEvent["trigger"] as String).split(",").map { it.trim() }
        // Every parameter key and template must be a String, or the cast throws.
        val parameters = (rawEvent["parameters"] as Map<*, *>).entries.associate { (k, v) -> k as String to v as String }

        specs.add(
            EventSpec(
                triggers = triggers,
                event = rawEvent["event"] as String,
                parameters = parameters
            )
        )
    }

    return specs.toList()
}

/*
 * Stores consent choices in SharedPreferences under keys suffixed with the privacy policy version,
 * so a new version reads as if no choice was made. setConsentData writes the CMP strings and
 * accepted vendor keys, copies the strings into the fixed IAB key names, then tells registered
 * listeners. The constructor does the same copy, so the fixed keys match the current version from
 * launch. Until a choice is stored for the current version, acceptedKeysByDefault decides which
 * keys count as accepted.
 */
package fi.selbenix.maggio.library.model

import android.app.Activity
import android.content.SharedPreferences

import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

import java.lang.ref.WeakReference

class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {

    /**
     * Fixed, unversioned key names that copyConsentsToStandardUserDefaultsKeys overwrites with the
     * current version's values.
     */
    private val gppStringUserDefaultsKey = "IABGPP_HDR_GppString"
    private val gppSIDUserDefaultsKey = "IABGPP_GppSID"
    private val iabStringUserDefaultsKey = "IABTCF_TCString"
    private val usStringUserDefaultsKey = "IABUSPrivacy_String"

    /**
     * Storage keys that are always read and written through versionedKey.
     */
    private val gppStringCMPUserDefaultsKey = "MaggioPrivacyPolicyConsent-GppString"
    private val gppSidCMPUserDefaultsKey = "MaggioPrivacyPolicyConsent-GppSid"
    private val iabStringCMPUserDefaultsKey = "MaggioPrivacyPolicyConsent-Iab"
    private val usStringCMPUserDefaultsKey = "MaggioPrivacyPolicyConsent-Us"

    /**
     * Holds the accepted keys joined by commas; a stored empty string means a choice was made with
     * nothing accepted.
     */
    private val acceptedVendorsKey = "MaggioPrivacyPolicyConsent-Keys"

    /**
     * Weak references, so registering here does not keep a listener alive; collected entries stay
     * in the list and are skipped when notifying.
     */
    private var listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

    /**
     * When nothing is stored for this version, the fixed keys are set to empty strings, because
     * the getters fall back to empty.
     */
    init {
        copyConsentsToStandardUserDefaultsKeys()
    }

    /**
     * For example, version 3 turns MaggioPrivacyPolicyConsent-Iab into
     * MaggioPrivacyPolicyConsent-Iab-3.
     */
    private fun versionedKey(key: String): String = "$key-$privacyPolicyVersion"

    /**
     * A choice counts as made only when the IAB string, US string and accepted keys are all stored
     * for this version; the GPP values are not checked.
     */
    private fun consentChoiceReceived(): Boolean {
        val iabString = sharedPreferences.getString(versionedKey(iabStringCMPUserDefaultsKey), null)
        val usString = sharedPreferences.getString(versionedKey(usStringCMPUserDefaultsKey), null)
        val keysString = sharedPreferences.getString(versionedKey(acceptedVendorsKey), null)

        if (iabString != null && usString != null && keysString != null) {
            return true
        }

        return false
    }

    private fun copyConsentsToStandardUserDefaultsKeys() {
        val editor = sharedPreferences.edit()
        editor.putString(iabStringUserDefaultsKey, getIabString())
        editor.putString(usStringUserDefaultsKey, getUsString())
        editor.putString(gppStringUserDefaultsKey, getGppString())
        editor.putString(gppSIDUserDefaultsKey, getGppSid())
        editor.apply()
    }

    private val userMadeAChoice: Boolean
        get() = consentChoiceReceived()

    private val hasConsent: Boolean
        get() = if (userMadeAChoice)
                    /**
                     * With a stored choice, a blank keys string means no consent and any other
                     * string means consent, since splitting a non-blank string never yields an
                     * empty list. Without a choice, any default key counts as consent.
                     */
                    sharedPreferences.getString(versionedKey(acceptedVendorsKey), null)?.takeUnless { it.isBlank() }?.split(",")?.isNotEmpty() ?: false
            else
                    acceptedKeysByDefault.isNotEmpty()

    /**
     * True only when skipping the launch modal is off and no choice is stored for this version.
     */
    val needsConsentChoice: Boolean
        get() = !(skipConsentModalOnLaunch || consentChoiceReceived())

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        // Compares by identity, so the same listener object is added only once; a collected
        // reference yields null and never matches.
        val hasListener = listeners.any { it.get() === listener }
        if (!hasListener) {
            listeners.add(WeakReference(listener))
        }
    }

    override fun configure(activity: Activity, helper: CmpPresentationHelper, completion: () -> Unit) {
    }

    override fun getAcceptedKeys(): List<String> {
        val keysString = sharedPreferences.getString(versionedKey(acceptedVendorsKey), null)
        // A stored string wins: empty gives an empty list, otherwise it is split on commas, so
        // "a,b" gives [a, b]. With nothing stored, the defaults apply.
        return when {
            keysString?.isEmpty() == true -> emptyList()
            keysString != null -> keysString.split(",")

            !userMadeAChoice -> acceptedKeysByDefault
            hasConsent -> listOf("richie")
            else -> emptyList()
        }
    }

    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        val keysString = sharedPreferences.getString(versionedKey(acceptedVendorsKey), null)
        // Returns the stored comma-joined keys as they are, even when empty; otherwise richie if
        // the defaults give consent, else an empty string.
        return keysString ?: if (hasConsent) "richie" else ""
    }

    /**
     * Each of these getters returns an empty string when nothing is stored for this version.
     */
    override fun getGppSid(): String {
        return sharedPreferences.getString(versionedKey(gppSidCMPUserDefaultsKey), null).orEmpty()
    }

    override fun getGppString(): String {
        return sharedPreferences.getString(versionedKey(gppStringCMPUserDefaultsKey), null).orEmpty()
    }

    override fun getIabString(): String {
        return sharedPreferences.getString(versionedKey(iabStringCMPUserDefaultsKey), null).orEmpty()
    }

    override fun getUsString(): String {
        return sharedPreferences.getString(versionedKey(usStringCMPUserDefaultsKey), null).orEmpty()
    }

    override fun hasPrivacyConsentForKey(key: String): Boolean {
        // Before a choice is stored, only acceptedKeysByDefault is consulted; afterwards richie
        // follows hasConsent, and any other key needs an exact match in the stored list.
        if (userMadeAChoice) {
            if(key == "richie") {
                return hasConsent
            }

            val keysString = sharedPreferences.getString(versionedKey(acceptedVendorsKey), null)
            return if (keysString != null) keysString.split(",").contains(key) else false
        } else {
            return acceptedKeysByDefault.contains(key)
        }
    }

    override fun loginStateChanged() {
    }

    fun setConsentData(
        iabString: String,
        usStatString: String,
        gppString: String,
        gppSid: String,
        acceptedKeys: List<String>,
    ) {
        // An empty list is stored as an empty string, which still counts as a choice with nothing
        // accepted.
        val stringifiedTokens = acceptedKeys.joinToString(",")
        val editor = sharedPreferences.edit()
        editor.putString(versionedKey(iabStringCMPUserDefaultsKey), iabString)
        editor.putString(versionedKey(usStringCMPUserDefaultsKey), usStatString)
        editor.putString(versionedKey(gppStringCMPUserDefaultsKey), gppString)
        editor.putString(versionedKey(gppSidCMPUserDefaultsKey), gppSid)
        editor.putString(versionedKey(acceptedVendorsKey), stringifiedTokens)

        // apply updates the in-memory preferences at once, so the reads in the copy and notify
        // steps below already see the new values.
        editor.apply()

        copyConsentsToStandardUserDefaultsKeys()
        notifyListeners()
    }

    private fun notifyListeners() {
        // Each live listener receives the IAB string, US string and accepted keys as read back
        // from storage.
        listeners.forEach { if (it.get() != null) it.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys()) }
    }
}

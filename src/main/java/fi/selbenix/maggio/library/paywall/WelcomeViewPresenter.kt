/*
 * Shows the launch screens from the app configuration one after another.
 * opportuneTimeToDisplayWelcomeView moves the legacy shown flag over, drops screens already shown
 * and stores the close callback. presentNextViewIfAvailable then shows the first remaining screen,
 * skipping it when its trigger script says no or its asset is missing. Closing a screen records it
 * as shown and moves on to the rest; an empty list clears currentScreen and invokes the callback.
 * Trigger script state is kept per screen identifier in preferences between runs.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class WelcomeViewPresenter(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope
) {

    /**
     * Pairs a config with its live presenter, so that a purchase restore can notify the presenter
     * and record the config.
     */
    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter
    )

    /**
     * Created lazily by shouldShowScreen and reused for every trigger until invalidate closes it.
     */
    private var jsEngine: JavaScriptEngine? = null

    private var closeCallback: (() -> Unit)? = null

    private var currentScreen: Screen? = null

    private fun close() {
        // The callback is cleared after it is invoked, so each stored callback runs at most once.
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String) =
        "view_identifier_${identifier}"

    private fun prefsKeyForTriggerState(identifier: String) =
        "trigger_state_identifier_${identifier}"

    private fun presentNextViewIfAvailable(
        configs: List<ShowOnLaunchConfiguration>
    ) {
        // Example: with [A, B], A is shown; closing A saves A and recurses with [B]; closing B
        // recurses with [], which ends the sequence.
        val config = configs.firstOrNull()
        if (config == null) {
            currentScreen = null
            close()
        } else {
            // List minus removes only the first occurrence of config.
            val nextConfigs = configs - config

            // A config without triggerJs is shown unless its asset is missing.
            if (config.triggerJs != null) {
                if (!shouldShowScreen(config)) {
                    Log.debug { "Trigger JavaScript determined to not show screen: ${config.identifier}" }
                    presentNextViewIfAvailable(nextConfigs)
                    return
                }
            }

            val screen = AssetPackHtmlFile.File(config.asset)
            // A skipped screen is not saved as shown, so it is considered again on the next
            // launch.
            if (htmlProvider.file(screen) == null) {
                Log.warn { "Asset not found for screen: $config" }
                presentNextViewIfAvailable(nextConfigs)
                return
            }

            val presenter = PurchaseFlowViewPresenter(
                htmlProvider = htmlProvider,
                screen = screen,
                containerView = containerView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = legacyAccessInformation(),
                scope = scope,
            )
            presenter.listener = PurchaseFlowInteractor(
                presenter, purchaseManager, paywallIapContext
            ) {
                saveClosedScreen(config)
                presentNextViewIfAvailable(nextConfigs)
            }
            presenter.presentView()
            currentScreen = Screen(
                screen = config,
                presenter = presenter
            )
        }
    }

    private fun saveClosedScreen(config: ShowOnLaunchConfiguration) {
        // The session set lives in the companion object, so it is shared by every instance for as
        // long as the process lives.
        shownConfigIdentifiersForCurrentSession.add(config.identifier)

        if (config.shouldPersistShownFlagInPreferences) {
            val preferences = preferences.edit()
            preferences.putBoolean(prefsKeyForIdentifier(config.identifier), true)
            preferences.apply()
        }
    }

    private fun shouldShowScreen(screen: ShowOnLaunchConfiguration): Boolean {
        val javaScript = screen.triggerJs ?: return false

        return try {
            val jsEngine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }
            val jwtToken = userProfile.distfreeToken
            // With no token userInfo is null, and JSONObject.put with a null value removes the
            // key, so the script sees no "token".
            val userInfoJson = jwtToken?.let { Jwt(it).payloadJson }
            val userInfo = userInfoJson?.let(::JSONObject)

            val parameters = JSONObject()
            parameters.put("token", userInfo)
            parameters.put("platform", "android")
            parameters.put("version", 202602025)
            // Escaped for embedding inside a double-quoted JavaScript string literal
            val parametersString = parameters.toString().replace("\\", "\\\\").replace("\"", "\\\"")

            // With no stored state the script receives an empty object.
            val existingStateJson = preferences.getString(
                prefsKeyForTriggerState(screen.identifier),
                "{}",
            )
            val existingStateString = existingStateJson?.replace("\\", "\\\\")?.replace("\"", "\\\"")

            // The script must define trigger(params, state) returning {shouldShow, state}; a
            // non-string result fails the cast and is caught below.
            val res = jsEngine.evaluate(
                "${javaScript}\n JSON.stringify(trigger(JSON.parse(\"$parametersString\"), JSON.parse(\"$existingStateString\")))"
            ) as String

            val returnedData = JSONObject(res)

            val resultShouldShow = returnedData.getBoolean("shouldShow")
            // The returned state is saved as JSON text and passed back on the next evaluation for
            // this screen.
            val resultState = returnedData.get("state").toString()

            val preferences = preferences.edit()
            preferences.putString(prefsKeyForTriggerState(screen.identifier), resultState)
            preferences.apply()

            resultShouldShow
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            Log.error(e)
            RichieErrorReporting.sendErrorReport(
                "Error processing launch screen trigger", "Context",
                mapOf(
                    "Exception class" to e::class.java.name,
                    "Exception message" to e.message
                )
            )
            // On any failure the screen is skipped and its stored state is left unchanged.
            false
        }
    }

    fun invalidate() {
        // A later trigger evaluation creates a fresh engine.
        jsEngine?.close()
        jsEngine = null
    }

    fun notifyOnRestoredPurchases() {
        currentScreen?.let { screen ->
            screen.presenter.onRestorePurchases()
            // Marks the current screen as shown but does not advance to the next one.
            saveClosedScreen(screen.screen)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(closeCallback: () -> Unit) {
        // Prevents a second sequence from starting while one is active.
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        // With no configuration nothing is shown, and the callback is neither stored nor invoked.
        userProfile.appConfig?.showOnLaunchConfigurations?.let { viewsToDisplay ->

            // migrate the old isWelcomeScreenShownOnce flag
            val isWelcomeViewShownOnce = legacyPreferences.getBoolean(
                "welcome_view_shown_once_key",
                false
            )
            if (isWelcomeViewShownOnce) {
                // Only configs that accept the legacy flag are marked as shown.
                for (screenIdentifier in viewsToDisplay) {
                    if (screenIdentifier.acceptLegacyFlag) {
                        saveClosedScreen(screenIdentifier)
                    }
                }
            }

            val viewsStillToDisplay = viewsToDisplay.filter {
                // alwaysDisplay bypasses both the persisted check and the session check.
                if (it.alwaysDisplay) {
                    return@filter true
                }

                val isViewShown = if (it.shouldPersistShownFlagInPreferences) {
                    preferences.contains(prefsKeyForIdentifier(it.identifier))
                } else {
                    shownConfigIdentifiersForCurrentSession.contains(it.identifier)
                }

                !isViewShown
            }

            if (viewsStillToDisplay.isNotEmpty()) {
                // Stored only when something will be shown; otherwise the callback is dropped.
                this.closeCallback = closeCallback
                presentNextViewIfAvailable(viewsStillToDisplay)
            }
        }
    }

    companion object {

        /**
         * Keeps track of what views were shown this session.
         */
        private val shownConfigIdentifiersForCurrentSession: MutableSet<String> = mutableSetOf()

        /**
         * Preferences file that holds the persisted shown flags and trigger states.
         */
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
    }
}

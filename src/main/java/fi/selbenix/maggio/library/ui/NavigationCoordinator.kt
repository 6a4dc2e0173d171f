/*
 * Routes the app's navigation requests to a set of optional presenters and to a required
 * FragmentPresenter that shows overlays. Each optional presenter is null-checked, so a missing
 * feature turns its request into a no-op or, for the welcome and privacy steps, runs the
 * completion at once. Sign-in picks one route in priority order: the OAuth2 manager, then an
 * authentication URL from the user profile's app config opened externally, then the sign-in
 * presenter. Registration picks the registration URL first and the presenter second. Before
 * opening either URL, the session type is saved in TemporaryObjectHolder under the key
 * "OauthSessionType".
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

import kotlinx.coroutines.CoroutineScope

/**
 * The Android Context field is shadowed by the Map parameters named context in several methods, so
 * the code uses this.context wherever it needs the Android one.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val presenterFactory: PurchaseFlowViewPresenterFactory?,
    private val fragmentPresenter: FragmentPresenter,
    private val userProfile: UserProfile,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val context: Context,
    private val scope: CoroutineScope
) : PaywallViewPresenter {

    fun closeFragment(fragment: Fragment) {
        fragmentPresenter.closeFragment(fragment)
    }

    /**
     * popFragment removes whatever fragment is on top, so this closes the settings screen only
     * when it is still the topmost fragment.
     */
    fun closePushNotificationSettingsUI() {
        fragmentPresenter.popFragment()
    }

    /**
     * Only the edition paywall presenter counts here; iapPaywallViewPresenter does not affect this
     * value.
     */
    val canDisplayPaywall: Boolean
        get() = paywallViewPresenter != null

    /**
     * An authenticationUrl in the app config does not count here, even though showModalSignInView
     * can still open it when both of these are null.
     */
    val canDisplaySignIn: Boolean
        get() = signInViewPresenter != null || oAuth2LoginManager != null

    /**
     * The welcome presenter is invalidated, while the four purchase-flow presenters are disposed
     * with true. Presenters built by presenterFactory in showViewFromAsset are not held, so they
     * are not disposed here.
     */
    fun invalidate() {
        welcomeViewPresenter?.invalidate()
        signInViewPresenter?.dispose(true)
        registerUserPresenter?.dispose(true)
        paywallViewPresenter?.dispose(true)
        iapPaywallViewPresenter?.dispose(true)
    }

    fun openIssueBookmark(editionOpeningInfo: EditionOpeningInfo) {
        fragmentPresenter.presentFragmentAsOverlay(
            EditionOpenerFragment.create(editionOpeningInfo),
            "EditionOpenerFragment"
        )
    }

    fun openSettingsDevelopmentScreen() {
        val settingsDevelopmentScreenFragment = SettingsDevelopmentScreenFragment()
        fragmentPresenter.presentFragmentAsOverlay(
            settingsDevelopmentScreenFragment,
            "SettingsDevelopmentScreenFragment"
        )
    }

    /**
     * The map is wrapped in InjectionContextDefault, which carries no edition.
     */
    fun showIapPaywallView(context: Map<String, String>) {
        iapPaywallViewPresenter?.presentView(context = PurchaseFlowViewPresenter.InjectionContextDefault(context))
    }

    /**
     * When a presenter exists, it decides when completion runs. Otherwise completion runs
     * synchronously before this method returns.
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        if (privacyPolicyPresenter != null) {
            privacyPolicyPresenter.opportuneTimeToDisplayConsentDialog(
                completion = completion
            )
        } else {
            completion()
        }
    }

    fun showModalRegisterUserView(
        context: Map<String, String>,
        articleContext: ArticleContext? = null
    ) {
        // A configured registration URL takes precedence over the presenter. If neither exists,
        // nothing happens.
        val registrationUrl: String? = userProfile.appConfig?.registrationUrl

        if (registrationUrl != null) {
            // REGISTRATION is saved under the same key that sign-in sets to LOGIN, so code reading
            // it later can tell the two flows apart.
            TemporaryObjectHolder.INSTANCE.save("OauthSessionType", OauthSessionType.REGISTRATION)
            CommonIntentLauncher.openUrl(registrationUrl, context = this.context)
        } else {
            registerUserPresenter?.presentView(
                articleContext,
                context = PurchaseFlowViewPresenter.InjectionContextDefault(context)
            )
        }
    }

    fun showModalRegisterUserView(
        context: Map<String, String>
    ) {
       // With a null articleContext this resolves to the two-parameter overload above.
       showModalRegisterUserView(context, null)
    }

    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        if (welcomeViewPresenter != null) {
            welcomeViewPresenter.opportuneTimeToDisplayWelcomeView(closeCallback = completion)
        } else {
            completion()
        }
    }

    override fun showPaywallViewIfNeeded(
        edition: Edition,
        context: Map<String, String?>,
        completable: RequestCompletable?
    ) {
        // If paywallViewPresenter is null, the completable is never invoked.
        paywallViewPresenter?.presentView(
            context = PurchaseFlowViewPresenter.InjectionContextEdition(edition, context),
            completion = completable
        )
    }

    fun showPaywallWithInitialAsset(
        edition: Edition?,
        htmlFile: AssetPackHtmlFile
    ): Boolean {
        // The result is true only when the matching presenter is non-null and the safe call yields
        // a value. For example, Register with a null registerUserPresenter gives null != null,
        // which is false.
        return if (htmlFile == AssetPackHtmlFile.PaywallScreen) {
            paywallViewPresenter?.presentView(
                context = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
            ) != null
        } else if (htmlFile == AssetPackHtmlFile.Register) {
            registerUserPresenter?.presentView(
                context = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
            ) != null
        } else if (htmlFile == AssetPackHtmlFile.SignInScreen) {
            signInViewPresenter?.presentView(
                context = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
            ) != null
        } else {
            // Any other asset file is logged and reported as not shown.
            Log.error("Unsupported asset pack html file: $htmlFile")
            false
        }
    }

    fun showModalSignInView(
        context: Map<String, String>
    ) {
        showModalSignInView(context, null)
    }

    fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    fun showModalSignInView(
        context: Map<String, String>,
        articleContext: ArticleContext? = null
    ) {
        // There is no edition and no completion on this path.
        showModalSignInView(
            context = PurchaseFlowViewPresenter.InjectionContextDefault(context),
            completion = null,
            articleContext = articleContext
        )
    }

    fun showModalSignInView(
        edition: Edition?,
        context: Map<String, String>,
        completion: RequestCompletable? = null,
        articleContext: ArticleContext? = null
    ) {
        // The edition may be null and is wrapped together with the map.
        showModalSignInView(
            context = PurchaseFlowViewPresenter.InjectionContextEdition(edition, context),
            completion = completion,
            articleContext = articleContext
        )
    }

    // OAuth2 login is preferred, then the configured authentication URL, then the sign-in presenter.
    private fun showModalSignInView(
        context: PurchaseFlowViewPresenter.InjectionContext,
        completion: RequestCompletable? = null,
        articleContext: ArticleContext? = null
    ) {
        var signInUrl: String? = null
        val loginManager: OAuth2LoginManager? = oAuth2LoginManager
        val presenter: PurchaseFlowViewPresenter? = signInViewPresenter

        // The URL is read on every call but is used only when no OAuth2 manager is configured.
        signInUrl = userProfile.appConfig?.authenticationUrl

        // On the OAuth2 and URL branches, completion and articleContext are not used. When all
        // three routes are missing, nothing is shown and completion is never called.
        if (loginManager != null) {
            loginManager.login(context = this.context)
        } else if (signInUrl != null) {
            TemporaryObjectHolder.INSTANCE.save("OauthSessionType", OauthSessionType.LOGIN)
            CommonIntentLauncher.openUrl(signInUrl, this.context)
        } else if (presenter != null) {
            presenter.presentView(
                articleContext,
                context = context,
                completion = completion
            )
        }
    }

    fun showPushNotificationSettingsUI() {
        // This overlay's tag is "push notification settings", but closing it goes through
        // popFragment rather than the tag.
        val pushNotificationSettingsFragment: Fragment = PushNotificationSettingsFragment.newInstance()
        fragmentPresenter.presentFragmentAsOverlay(
            pushNotificationSettingsFragment,
            "push notification settings"
        )
    }

    fun showViewFromAsset(
        asset: String,
        fallbackAsset: String? = null
    ) {
        // The factory builds a new presenter on each call, bound to the coroutine scope passed in,
        // with fallbackAsset passed as extra. If the factory is null or returns null, nothing is
        // presented.
        val presenter = presenterFactory?.presenterFromAsset(
            asset = asset,
            extra = fallbackAsset,
            scope = scope
        )
        presenter?.presentView()
    }
}

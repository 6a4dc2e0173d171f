/*
 * Builds SettingsViewModel through createSettingsViewModel for different app configs and login
 * states, and checks which button groups and items it produces. loginState makes a
 * LoginStateProvider from a token and a user name. model runs the factory inside runBlocking.
 * buttonGroups reduces each ButtonGroup to its buttons' classes, so groups are compared by kind of
 * button. Each new config is set on the shared user profile with setAppConfig before the models
 * that depend on it are built.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/**
 * The settings page's groups come from the app config and the login state: restore purchases
 * when in-app purchases are on, sign in (and register, with a registration URL) when signed out,
 * sign out under the user's name when signed in, and the app version last.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The tests pass a null token for signed out, and a token with a name for signed in. The name
     * lambda supplies the account group's title. Dispatchers.Unconfined starts the provider's
     * coroutines on the calling thread.
     */
    private fun loginState(token: String?, userName: String?) =
        LoginStateProvider(token, MutableSharedFlow(), {}, { userName }, CoroutineScope(Dispatchers.Unconfined), null)

    /**
     * runBlocking waits for the factory to finish and returns only its viewModel.
     */
    private fun model(loginStateProvider: LoginStateProvider) = runBlocking {
        createSettingsViewModel(
            context, Provider.static.userProfile, loginStateProvider,
            false, SettingsNewsCache.CachingStatus.Inactive, 0L, null,
        ).viewModel
    }

    /**
     * Items that are not ButtonGroups, such as AppVersion, are left out, so the indexes below
     * count button groups only.
     */
    private fun SettingsViewModel.buttonGroups(): List<List<KClass<*>>> =
        items.filterIsInstance<SettingsViewModelItem.ButtonGroup>().map { group -> group.items.map { it::class } }

    @Test
    fun groupsFollowTheConfigAndTheLoginState() {
        Provider.static.userProfile.setAppConfig(
            """{"is_iap_enabled": true, "is_user_login_enabled": true, "registration_url": "http://127.0.0.1/register"}""",
            null,
        )

        val signedOut = model(loginState(null, null))
        // Group 0 holds the purchases buttons and group 1 the account buttons. Register appears
        // only because registration_url is set.
        assertEquals(listOf(SettingsButton.RestorePurchases::class), signedOut.buttonGroups()[0])
        assertEquals(listOf(SettingsButton.SignIn::class, SettingsButton.Register::class), signedOut.buttonGroups()[1])
        assertTrue(signedOut.items.last() is SettingsViewModelItem.AppVersion)

        val signedIn = model(loginState("token", "Reader Name"))
        // When signed in, the account group's title is the user's name, and sign out is its only
        // button.
        val accountGroup = signedIn.items.filterIsInstance<SettingsViewModelItem.ButtonGroup>()[1]
        assertEquals("Reader Name", accountGroup.title)
        assertEquals(listOf(SettingsButton.SignOut::class), accountGroup.items.map { it::class })

        // setAppConfig replaces the whole config. With both flags off, neither restore purchases
        // nor sign in may appear in any group.
        Provider.static.userProfile.setAppConfig("""{"is_iap_enabled": false, "is_user_login_enabled": false}""", null)
        val plain = model(loginState(null, null))
        assertTrue(plain.buttonGroups().none { SettingsButton.RestorePurchases::class in it || SettingsButton.SignIn::class in it })
    }
}

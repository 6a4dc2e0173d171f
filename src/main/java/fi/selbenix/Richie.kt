package fi.selbenix

import android.annotation.SuppressLint
import android.content.Context

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.privacypolicy.SDKPrivacyPolicyConsent
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

/**
 * Holds the single SdkFactory created by start. Every builder below needs it and reports failure
 * when start has not run.
 */
public object Richie {
  /**
   * The factory is built with the Context passed to start and is kept in this static field for the
   * life of the process.
   */
  @SuppressLint("StaticFieldLeak")
  private var factory: SdkFactory? = null

  /**
   * Builds an instance of the Richie SDK AdManager class.
   *
   * @param onAdManagerAvailable This callback will be called with a non-null AdManager if the SDK operation was successful, or null if it was not
   */
  public fun ads(onAdManagerAvailable: (AdManager?) -> Unit) {
    // Copies the mutable field into a local so the null check and the later use see the same
    // instance, and so the smart cast works inside the coroutine.
    val factory = factory
    if (factory == null) {
      Log.error { "Call 'start' before calling any other methods." }
      // When start has not run, the callback fires at once on the caller's thread. Otherwise it
      // fires later from the main-scope coroutine.
      onAdManagerAvailable.invoke(null)
    } else {
      // The factory call and the callback both run in the main scope, so the callback is invoked
      // from there whether the result is a manager or null.
      Scopes.main.launchWithOuterScope {
        val result = try {
          factory.adManager()
        } catch (t: Throwable) {
          // Any Throwable from building is logged and turned into a null result, so the caller
          // always gets exactly one callback and never an exception.
          Log.warn(t)
          null
        }
        onAdManagerAvailable.invoke(result)
      }
    }
  }

  /**
   * Builds a Richie Editions instance for use in your app.
   *
   * The [tokenProvider] (Richie access token provider) will be used to obtain a valid Richie access token
   * in the background as needed.
   *
   * @param tokenProvider The provider for the Richie Access token the SDK can use when communicating with Richie backend.
   * @param analyticsListener Listener for analytics events.
   * @param configuration Optional configuration.
   * @param onEditionsAvailable This callback will be called with a non-null Editions if the SDK operation was successful, or null if it was not
   */
  public fun editions(
    tokenProvider: TokenProvider,
    analyticsListener: AnalyticsListener? = null,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    bookmarksGateway: BookmarksGateway? = null,
    onEditionsAvailable: (Editions?) -> Unit
  ) {
    // Same pattern as ads: the start check is made once, and both failure paths report null
    // through the callback.
    val factory = factory
    if (factory == null) {
      Log.error { "Call 'start' before calling any other methods." }
      onEditionsAvailable.invoke(null)
    } else {
      Scopes.main.launchWithOuterScope {
        val result = try {
          factory.editions(tokenProvider, analyticsListener, configuration, bookmarksGateway)
        } catch (t: Throwable) {
          Log.warn(t)
          null
        }
        onEditionsAvailable.invoke(result)
      }
    }
  }

  /**
   * Builds a Richie Books instance for use in your app.
   *
   * The [tokenProvider] (Richie access token) will be used to obtain a valid Richie access token in
   * the background as needed.
   *
   * @param tokenProvider The provider for the Richie Access token the SDK can use when communicating with Richie backend.
   * @param analyticsListener Listener for analytics events.
   * @param configuration Optional configuration.
   * @param onBookLibraryControllerAvailable This callback will be called with a non-null controller if the SDK operation was successful, or null if it was not
   * @param bookOpening A BookOpening implementation supplied by the client.
   * @param categoryListIconProvider Provides an icon to show for a given category.
   * @param bindingOverrideAdapterFactory if you need more fields in the category list, provide a factory to create a binding override adapter here.
   * @param fonts Text fonts to use in user interface elements.
   * @param colors Colors to use in user interface elements.
   * @param extraCompositions Your subscription layouts.
   * @param enableSyncByDefault if syncing reading progress should be enabled in Books by default.
   * */
  public fun books(
    tokenProvider: TokenProvider,
    analyticsListener: AnalyticsListener? = null,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    bookOpening: BookOpening? = null,
    categoryListIconProvider: CategoryListIconProvider? = null,
    bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
    fonts: DataBindingValueProvider.Fonts? = null,
    colors: DataBindingValueProvider.Colors? = null,
    extraCompositions: Collection<String> = listOf(),
    enableSyncByDefault: Boolean = true,
    onBookLibraryControllerAvailable: (BookLibraryController?) -> Unit,
  ) {
    val factory = factory
    if (factory == null) {
      Log.error { "Call 'start' before calling any other methods." }
      onBookLibraryControllerAvailable.invoke(null)
    } else {
      Scopes.main.launchWithOuterScope {
        val result = try {
          // The factory's books also takes a books analytics listener as its ninth parameter,
          // which this overload does not pass. The last two arguments are named so they do not
          // shift into that slot.
          factory.books(
            tokenProvider,
            analyticsListener,
            configuration,
            bookOpening,
            categoryListIconProvider,
            bindingOverrideAdapterFactory,
            fonts,
            colors,
            extraCompositions = extraCompositions,
            enableSyncByDefault = enableSyncByDefault
          )
        } catch (t: Throwable) {
          Log.warn(t)
          null
        }
        // A build failure and a missing start both reach the caller as null here, so the callback
        // alone cannot tell them apart.
        onBookLibraryControllerAvailable.invoke(result)
      }
    }
  }

  /**
   * Builds an instance of the Richie SDK AdManager class.
   */
  public suspend fun ads(): AdManager? =
    factory?.adManager() ?: error("Call 'start' before calling any other methods.")

  /**
   * Builds a Richie Books instance for use in your app.
   *
   * The [tokenProvider] (Richie access token) will be used to obtain a valid Richie access token in
   * the background as needed.
   *
   * @param tokenProvider The provider for the Richie Access token the SDK can use when communicating with Richie backend.
   * @param analyticsListener Listener for analytics events.
   * @param configuration Optional configuration.
   * @param bookOpening A BookOpening implementation supplied by the client.
   * @param categoryListIconProvider Provides an icon to show for a given category.
   * @param bindingOverrideAdapterFactory if you need more fields in the category list, provide a factory to create a binding override adapter here.
   * @param fonts Text fonts to use in user interface elements.
   * @param colors Colors to use in user interface elements.
   * @param booksListener optional analytics listener for Books.
   * @param extraCompositions Your subscription layouts.
   * @param enableSyncByDefault if syncing reading progress should be enabled in Books by default.
   * */
  public suspend fun books(
    tokenProvider: TokenProvider,
    analyticsListener: AnalyticsListener? = null,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    bookOpening: BookOpening? = null,
    categoryListIconProvider: CategoryListIconProvider? = null,
    bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
    fonts: DataBindingValueProvider.Fonts? = null,
    colors: DataBindingValueProvider.Colors? = null,
    booksListener: BooksAnalyticsEventListener? = null,
    extraCompositions: Collection<String> = listOf(),
    enableSyncByDefault: Boolean = true,
  ): BookLibraryController? =
    factory?.books(
      tokenProvider,
      analyticsListener,
      configuration,
      bookOpening,
      categoryListIconProvider,
      bindingOverrideAdapterFactory,
      fonts,
      colors,
      booksListener,
      extraCompositions,
      enableSyncByDefault
    ) ?: error("Call 'start' before calling any other methods.")

  /**
   * Builds a Richie Editions instance for use in your app.
   *
   * The [tokenProvider] (Richie access token provider) will be used to obtain a valid Richie access token
   * in the background as needed.
   *
   * @param tokenProvider The provider for the Richie Access token the SDK can use when communicating with Richie backend.
   * @param analyticsListener Listener for analytics events.
   * @param configuration Optional configuration.
   */
  public suspend fun editions(
    tokenProvider: TokenProvider,
    analyticsListener: AnalyticsListener? = null,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    bookmarksGateway: BookmarksGateway? = null,
  ): Editions? =
    factory?.editions(
      tokenProvider,
      analyticsListener,
      configuration,
      bookmarksGateway
    ) ?: error("Call 'start' before calling any other methods.")

  /**
   * Enables the Richie SDK's logging functionality.
   */
  public fun enableLogging() {
    // Delegates to setLogLevel, so a later setLogLevel call replaces this level.
    setLogLevel(6)
  }

  /**
   * Sets the consent keys used by the privacy policy consent provider.
   */
  public fun setConsentKeys(keys: List<String>) {
    val values = ExternalValueProviderImpl.INSTANCE.values
    val existingProvider = values.privacyPolicyConsentProvider
    // The as? cast yields null for any other consent type, which takes the replacement branch.
    val privacyPolicyConsent = existingProvider.privacyPolicyConsent() as? SDKPrivacyPolicyConsent
    if (privacyPolicyConsent != null) {
      // The existing consent object is updated in place, so the provider already registered keeps
      // returning the same instance.
      privacyPolicyConsent.setConsentKeys(keys)
    } else {
      val newConsent = SDKPrivacyPolicyConsent(keys)
      // Rebuilds the shared values by copying every current field and swapping only the consent
      // provider, which now always returns newConsent.
      ExternalValueProviderImpl.INSTANCE.with(
        ExternalValueProvider.Values(
          values.appSetIdentifier,
          HttpEventLogger.PrivacyPolicyConsentProvider { newConsent },
          values.firebaseInstanceId,
          values.appInstallIdentifier
        ).also {

          // isSignedIn and externalAttributes are not constructor parameters. They are copied
          // after construction so the replacement does not reset them.
          it.isSignedIn = values.isSignedIn
          it.externalAttributes = values.externalAttributes
        }
      )
    }
  }

  /**
   * Configures the Log verbosity.
   */
  public fun setLogLevel(@Log.Level level: Int) {
    Log.level = level
  }

  /**
   * Starts initializing the SDK. Must be invoked exactly once before invoking any other methods of
   * this class.
   *
   * The [richieAppIdentifier] is a unique app identifier you receive from Richie.
   */
  public fun start(
    richieAppIdentifier: String,
    context: Context,
    storageOption: StorageOption = StorageOption.INTERNAL
  ) {
    val currentRichieAppIdentifier = factory?.richieAppIdentifier
    // A mismatch exists only when a factory already exists with a different identifier. A first
    // call or a repeat with the same identifier is not a mismatch.
    val mismatch = currentRichieAppIdentifier != null && currentRichieAppIdentifier != richieAppIdentifier
    if (!mismatch) {
      if (factory != null) {
        // On a repeat call with the same identifier, the new context and storageOption are
        // ignored, and the first factory stays in use.
        Log.warn { "The factory has already been started. 'start' should only be called once, and calling it again has no effect." }
      } else {
        factory = SdkFactory(richieAppIdentifier, context, storageOption)
      }
    } else {
      // Starting again with a different identifier throws IllegalStateException, and the existing
      // factory is kept.
      error("The Richie SDK factory has already been started with the identifier '$currentRichieAppIdentifier'. The factory can only be started once.")
    }
  }
}

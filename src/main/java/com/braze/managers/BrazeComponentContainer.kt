/*
 * Builds, once at construction, one shared set of storage, session, request, messaging and trigger
 * collaborators, and exposes a few of them through the r0 overrides. The init block creates each
 * object in dependency order, because later constructors take earlier results as arguments. The
 * same eventManager, brazeStorage and requestProcessor instances are handed to most of the later
 * objects, so they share that state. Every field is a read-only val fixed in init, and the four
 * overrides at the end just return stored values.
 */
package com.braze.managers

import android.app.AlarmManager
import android.content.Context
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.configuration.e
import com.braze.dispatch.h
import com.braze.requests.i
import com.braze.storage.b3
import com.braze.storage.h3
import com.braze.storage.k1
import com.braze.storage.m2
import com.braze.storage.n3
import com.braze.storage.s2
import com.braze.storage.v2
import com.braze.storage.w1
import com.braze.storage.w2

class BrazeComponentContainer(
    appContext: Context,
    appIdentifierSource: e,
    configurationProvider: BrazeConfigurationProvider,
    eventPublisher: com.braze.events.e,
    callbackDispatcher: o0,
    storageProvider: q0,
    deviceDataProvider: v0,
    retryEnabled: Boolean,
    sessionTrackingEnabled: Boolean,
    listenerHolder: n0,
    offlineModeEnabled: Boolean
) : r0 {
    /**
     * Every val below must be assigned exactly once on every path through init, which is why
     * userCache and deviceCache are set in both branches of the later if/else.
     */
    val appContext: Context
    val appIdentifier: String
    val apiKey: String
    val configurationProvider: BrazeConfigurationProvider
    val preferenceStore: v2
    val dataStore: com.braze.storage.t0
    val requestHelper: com.braze.requests.util.a
    val eventManager: com.braze.events.d
    val brazeStorage: b3
    val eventDispatcher: g0
    val dispatchManager: com.braze.dispatch.f
    val sessionHandler: w
    val inAppMessageCache: h0
    val contentCardsManager: y0
    val locationStore: s2
    val userStore: m2
    val contentCardStore: w2
    val requestProcessor: r
    val geofenceManager: BrazeGeofenceManager
    val locationTracker: p
    val inAppMessageManager: k0
    val pushDeliveryManager: j
    val sdkMetadataStore: com.braze.storage.p
    val flushManager: i
    val requestQueue: com.braze.requests.framework.g
    val callbackDispatcher: o0
    val triggerManager: com.braze.triggers.managers.f
    val userCache: n3
    val deviceCache: com.braze.storage.v0
    val analyticsEventHandler: com.braze.events.a
    val deviceDataProvider: v0
    val listenerHolder: n0
    val offlineModeEnabled: Boolean

    init {
        this.appContext = appContext
        this.configurationProvider = configurationProvider
        this.callbackDispatcher = callbackDispatcher
        this.deviceDataProvider = deviceDataProvider
        this.listenerHolder = listenerHolder
        this.offlineModeEnabled = offlineModeEnabled
        // The identifier is read once and reused by many constructors below; an empty result takes
        // the null branch when the user and device caches are built.
        val appIdentifier = appIdentifierSource.a()
        this.appIdentifier = appIdentifier
        val apiKey = configurationProvider.brazeApiKey.a
        this.apiKey = apiKey
        val preferenceStore = v2(appContext)
        this.preferenceStore = preferenceStore
        val dataStore = com.braze.storage.t0(appContext)
        this.dataStore = dataStore
        val requestHelper = com.braze.requests.util.a(appContext)
        this.requestHelper = requestHelper
        // eventManager is created before almost everything else because most later constructors
        // take it as an argument.
        val eventManager = com.braze.events.d(preferenceStore, dataStore, true)
        this.eventManager = eventManager
        val brazeStorage = b3(appContext, apiKey, eventManager)
        this.brazeStorage = brazeStorage
        val dustCommunicator = com.braze.communication.dust.i()
        // brazeStorage.k() is passed as both the second and the third argument, so those two retry
        // parameters always start out equal.
        val retryPolicy = com.braze.requests.util.b(brazeStorage.j(), brazeStorage.k(), brazeStorage.k(), brazeStorage.l())
        val eventDispatcher =
            g0(
                appContext,
                appIdentifier,
                apiKey,
                brazeStorage,
                eventManager,
                dustCommunicator,
                retryPolicy
            )
        this.eventDispatcher = eventDispatcher
        // The instance is not kept; it is created for its constructor's side effects.
        h1(brazeStorage, eventManager, appContext)
        // storageAdapter is used only to build sessionStorage, and neither of them is kept as a
        // field.
        val storageAdapter = h3(appContext, appIdentifier, apiKey)
        val sessionStorage = k1(storageAdapter, eventManager)
        val dispatchConfig = com.braze.dispatch.a(appContext)
        val dispatchManager = com.braze.dispatch.f(appContext, eventManager, dispatchConfig)
        this.dispatchManager = dispatchManager
        // The session timeout and the start-based flag are passed straight from configuration,
        // together with the system AlarmManager.
        val sessionHandler =
            w(
                appContext,
                sessionStorage,
                eventManager,
                eventPublisher,
                appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
                configurationProvider.sessionTimeoutSeconds,
                configurationProvider.isSessionStartBasedTimeoutEnabled
            )
        this.sessionHandler = sessionHandler
        // The cache is a three-level wrap: a storage.j built from the context, identifier and key,
        // inside w1 with eventManager, inside h0.
        val inAppMessageCache =
            h0(w1(com.braze.storage.j(appContext, appIdentifier, apiKey), eventManager))
        this.inAppMessageCache = inAppMessageCache
        val contentCardsManager = y0(appContext, apiKey, appIdentifier, eventManager, brazeStorage)
        this.contentCardsManager = contentCardsManager
        val locationStore = s2(appContext, appIdentifier, apiKey)
        this.locationStore = locationStore
        val attributionStorage = s(appContext, eventManager, brazeStorage)
        val userStore = m2(appContext, apiKey, appIdentifier)
        this.userStore = userStore
        val contentCardStore = w2(appContext, appIdentifier, apiKey)
        this.contentCardStore = contentCardStore
        // requestProcessor needs sessionHandler, inAppMessageCache, attributionStorage,
        // contentCardsManager and the stores above, so it can only be built after them; the
        // geofence, location, in-app, push, metadata, flush, request-factory and trigger objects
        // below all take it.
        val requestProcessor =
            r(
                appContext, appIdentifier, apiKey,
                sessionHandler, eventManager, configurationProvider,
                brazeStorage, inAppMessageCache, attributionStorage,
                preferenceStore, contentCardsManager, deviceDataProvider,
                userStore,
                dataStore,
            )
        this.requestProcessor = requestProcessor
        this.geofenceManager =
            BrazeGeofenceManager(appContext, apiKey, requestProcessor, configurationProvider, brazeStorage, eventManager)
        this.locationTracker = p(appContext, requestProcessor, configurationProvider)
        val inAppMessageManager =
            k0(
                appContext,
                apiKey,
                appIdentifier,
                eventManager,
                eventPublisher,
                brazeStorage,
                requestProcessor
            )
        this.inAppMessageManager = inAppMessageManager
        val pushDeliveryManager =
            j(
                appContext,
                apiKey,
                appIdentifier,
                eventManager,
                eventPublisher,
                brazeStorage,
                requestProcessor
            )
        this.pushDeliveryManager = pushDeliveryManager
        this.sdkMetadataStore =
            com.braze.storage.p(appContext, appIdentifier, apiKey, requestProcessor, "41.0.0")
        // The buffer is sized from communication.c.a, the client wraps the buffer, and
        // requestFactory wraps the client; only requestFactory reaches a field, through
        // requestQueue.
        val maxNumberOfRequests = com.braze.communication.c.a
        val communicationBuffer = com.braze.communication.b(maxNumberOfRequests)
        val communicationClient = com.braze.communication.e(communicationBuffer)
        val requestFactory =
            com.braze.requests.v(
                communicationClient, eventManager, eventPublisher, brazeStorage,
                sdkMetadataStore, requestProcessor, requestHelper
            )
        this.flushManager = i(eventManager, requestProcessor)
        // h(this) hands out this container while init is still running, so at that point
        // triggerManager, userCache, deviceCache and analyticsEventHandler have not yet been
        // assigned.
        this.requestQueue = com.braze.requests.framework.g(h(this), requestFactory, retryEnabled, offlineModeEnabled)
        // triggerManager takes requestQueue, so the queue has to be assigned first.
        val triggerManager =
            com.braze.triggers.managers.f(
                appContext,
                requestProcessor,
                eventManager,
                eventPublisher,
                configurationProvider,
                appIdentifier,
                apiKey,
                requestQueue
            )
        this.triggerManager = triggerManager
        // An empty identifier sends null for both identifier and key to n3 and storage.v0; for
        // example, with appIdentifier "" the user cache is built as n3(context, storageProvider,
        // preferenceStore, dataStore, null, null) even though apiKey may be non-empty.
        if (appIdentifier != "") {
            this.userCache = n3(appContext, storageProvider, preferenceStore, dataStore, appIdentifier, apiKey)
            this.deviceCache = com.braze.storage.v0(appContext, appIdentifier, apiKey)
        } else {
            this.userCache = n3(appContext, storageProvider, preferenceStore, dataStore, null, null)
            this.deviceCache = com.braze.storage.v0(appContext, null, null)
        }
        // The flag write and the calls on dispatchManager happen under its own monitor, so other
        // code that synchronizes on it sees them as one step; for example, with
        // sessionTrackingEnabled false the sequence is l = false, then b(), then c().
        synchronized(dispatchManager) {
            dispatchManager.l = sessionTrackingEnabled
            dispatchManager.b()
            if (sessionTrackingEnabled) {
                dispatchManager.f()
            } else {
                dispatchManager.c()
            }

        }

        // d() returns userCache, which both branches above have already assigned, so the value
        // passed on here is always non-null.
        val userCache = d()
        // The trigger manager's h field is passed separately, next to the trigger manager itself.
        val triggerActionBuffer = triggerManager.h
        // analyticsEventHandler is built last because it takes nearly every collaborator created
        // above, including the caches chosen by the identifier check.
        this.analyticsEventHandler =
            com.braze.events.a(
                appContext,
                locationTracker,
                eventManager,
                requestProcessor,
                userCache,
                deviceCache,
                triggerManager,
                triggerActionBuffer,
                inAppMessageCache,
                geofenceManager,
                eventPublisher,
                configurationProvider,
                sdkMetadataStore,
                contentCardStore,
                brazeStorage,
                inAppMessageManager,
                deviceDataProvider,
                pushDeliveryManager
            )
    }

    /**
     * The r0 overrides below do no computation; each returns a value fixed during init, so it
     * never changes for the life of the container.
     */
    override fun a(): String {
        return apiKey
    }

    override fun b(): Context {
        return appContext
    }

    override fun c(): String {
        return appIdentifier
    }

    /**
     * Returns whichever n3 the identifier check built, with or without the identifier and key.
     */
    override fun d(): n3 {
        return userCache
    }
}

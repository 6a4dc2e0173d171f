/*
 * Turns MRAID and custom bridge messages from ad web content into native actions.
 * handleEventMessage parses the properties JSON, adds the ad identifier, pulls out the optional
 * payload object and picks a private handler from the base name. Handlers either post a
 * MraidAppEvent to the host, forward a JSON event to analytics, open URLs or video, read or write
 * the global parameter store, or send a JavaScript callback string back through the callback
 * handler. The host sets the listeners, delegate, presenter and interceptor after construction;
 * any that stay null make the matching handlers do nothing.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.shared.OpenLinkDelegate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {

    /**
     * Receives the app-level events that ad content asks the host to perform, such as closing,
     * sign-in or placing article ads.
     */
    public interface AppEvents {
        void onMraidAppEvent(@NotNull MraidAppEvent event);
    }

    /**
     * Receives a complete JavaScript statement (a richie.sdk.executeCallback call) that the host
     * is expected to run in the ad's web view.
     */
    public interface CallbackHandler {
        void onCallback(@NotNull String method);
    }

    /**
     * Returning true means the host has already dealt with the URL, so handleOpenUrl stops before
     * it adds analytics or opens anything.
     */
    public interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    public static class ToastPresenter {

        private final Context context;


        public ToastPresenter(Context context) {
            this.context = context;
        }

        public void showToast(String text) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    private static final String DATA_KEY = "data";
    static final String URL_KEY = "url";
    static final String IMPRESSION_KEY = "impression";
    static final String PAYLOAD_KEY = "payload";
    static final String TARGET_KEY = "target";
    static final String DURATION_KEY = "duration";
    static final String SUBMIT_FORM_EVENT_KEY = "form";
    static final String NOTIFICATION_TYPE_KEY = "notificationType";
    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";

    /**
     * Null when no analytics logger was given; every analytics send then becomes a no-op.
     */
    @Nullable
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    @NotNull
    private final KeyValueStore mGlobalParametersStore;
    @NotNull
    private final MraidNativeRequest mMraidNativeRequest;

    @Nullable
    private AppEvents mAppEvents;
    @Nullable
    private OpenLinkDelegate mOpenLinkDelegate;
    @Nullable
    private ToastPresenter mToastPresenter;
    @Nullable
    private CallbackHandler mCallbackHandler;
    @Nullable
    private UrlInterceptor mUrlInterceptor;

    public RichieMraidEventProcessor(@Nullable IAnalyticsLogger analyticsLogger, @NotNull KeyValueStore globalParameterStore, @NotNull MraidNativeRequest mraidNativeRequest) {
        if (analyticsLogger != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }
        mGlobalParametersStore = globalParameterStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    /**
     * An event that already carries its own notificationType keeps it; only events without one are
     * tagged with the default analytics type. Any failure is logged as a warning and swallowed.
     */
    private void handleAnalyticsEvent(@NotNull JSONObject payload) {
        try {
            if (!payload.has(NOTIFICATION_TYPE_KEY)) {
                payload.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }
            sendEventToAnalytics(payload);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleClose() {
        postAppEvent(MraidAppEvent.Close.INSTANCE);
    }

    private void handleEnableSwipingInContainer(boolean enabled) {
        postAppEvent(new MraidAppEvent.SetSwipingEnabled(enabled));
    }

    /**
     * Looks up a key in the global store and answers the JavaScript request with the same
     * requestIdentifier. Nothing is sent back if the arguments or callback handler are missing, or
     * if the key or identifier cannot be read.
     */
    private void handleGetGlobalPersistedParameter(@NotNull JSONObject channelProperties, @Nullable JSONObject eventArguments) {
        if (eventArguments == null || mCallbackHandler == null) {
            return;
        }

        String key;
        String value;
        int requestIdentifier;
        try {
            key = eventArguments.getString("key");
            requestIdentifier = channelProperties.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        value = mGlobalParametersStore.get(key);

        JSONObject result = new JSONObject();
        try {
            // A missing key becomes an explicit JSON null, so the callback still fires and the
            // page can tell "absent" apart from a failed request.
            result.put("value", value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        // The result is quoted into a JS string literal, so the page receives JSON text rather
        // than an object. Example: identifier 7 and stored value "abc" give
        // richie.sdk.executeCallback(7, "{\"value\":\"abc\"}").
        String execute = "richie.sdk.executeCallback(" + requestIdentifier + ", " + JSONObject.quote(result.toString()) + ")";
        mCallbackHandler.onCallback(execute);
    }

    private void handleInsertNewsArticleAds(@Nullable JSONObject eventArguments) {
        if (eventArguments == null) {
            Log.warn("No payload received.");
            return;
        }

        postAppEvent(new MraidAppEvent.InsertNewsArticleAds(eventArguments));
    }

    /**
     * Hands the request to MraidNativeRequest, which calls back asynchronously; the identifier is
     * read first so the answer can be matched to its JS request.
     */
    private void handleNativeRequest(@NotNull JSONObject channelProperties, @Nullable JSONObject eventArguments) {
        if (eventArguments == null || mCallbackHandler == null) {
            return;
        }

        int requestIdentifier;
        try {
            requestIdentifier = channelProperties.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        mMraidNativeRequest.handleNativeRequest(eventArguments, jsonObjectString -> {
            // Unlike the persisted-parameter reply, the result string is placed into the call
            // unquoted, so it reaches the page as a JS object literal.
            String execute = "richie.sdk.executeCallback(" + requestIdentifier + ", " + jsonObjectString + ")";
            mCallbackHandler.onCallback(execute);
        });
    }

    /**
     * Decides who opens an ad link and records analytics only for links that are actually acted
     * on. The open-URL notification type is put on the message before any branch sends it, so
     * every analytics event from here carries it.
     */
    private void handleOpenUrl(@NotNull Context context, @NotNull JSONObject eventMessage, @Nullable JSONObject payload) {
        final String url;
        final String target;
        try {
            if (payload != null) {
                url = payload.getString(URL_KEY);
                if (payload.has(TARGET_KEY)) {
                    target = payload.getString(TARGET_KEY);
                } else {
                    target = null;
                }
                if (mUrlInterceptor != null) {
                    // A target of "browser" bypasses the interceptor, so such links are always
                    // handled here even when the host would normally take them.
                    if (!"browser".equals(target) && mUrlInterceptor.shouldSkipOpeningUrl(url)) {
                        // no need to handle the open url here, already handled
                        return;
                    }
                }
            } else {
                // With no payload there is no URL; the message is still tagged, but the method
                // returns before opening anything.
                url = "";
                target = null;
            }

            eventMessage.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);

            if (payload == null) {
                return;
            }
            // The delegate's chosen action decides the route; Ignore is the only action that sends
            // no analytics.
            if (mOpenLinkDelegate != null) {
                var action = mOpenLinkDelegate.onOpenAdLink(url);
                if (action instanceof OpenLinkDelegate.Action.InAppBrowser) {
                    Log.debug("Opening link in in-app browser: " + url);
                    sendOpenUrlAnalytics(eventMessage, url);
                    CommonIntentLauncher.openUrl(url, context);
                } else if (action instanceof OpenLinkDelegate.Action.ExternalBrowser) {
                    Log.debug("Opening link in external browser: " + url);
                    sendOpenUrlAnalytics(eventMessage, url);
                    CommonIntentLauncher.openUrlInExternalBrowser(url, context);
                } else if (action instanceof OpenLinkDelegate.Action.HandledByHost) {
                    Log.debug("Letting host handle link: " + url);
                    sendOpenUrlAnalytics(eventMessage, url);
                } else if (action instanceof OpenLinkDelegate.Action.Ignore) {
                    Log.debug("Link ignored by host: " + url);
                }
            } else {
                // Without a delegate, the target from the payload is passed to the system helper
                // to choose how the URL is opened.
                sendOpenUrlAnalytics(eventMessage, url);
                MraidSystemEvents.openUrl(url, target, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handlePlaceNewsArticleAd(@Nullable JSONObject eventArguments) {
        if (eventArguments == null) {
            Log.warn("No payload received.");
            return;
        }

        postAppEvent(new MraidAppEvent.PlaceNewsArticleAd(eventArguments));
    }

    /**
     * The playvideo analytics event is sent even when there are no arguments; the video only
     * starts when a "data" URL can be read, and a missing one ends in the catch.
     */
    private void handlePlayVideo(@NotNull Context context, @NotNull JSONObject channelProperties, @Nullable JSONObject eventArguments) {
        try {
            channelProperties.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(channelProperties);
            if (eventArguments != null) {
                var url = eventArguments.getString(DATA_KEY);
                MraidSystemEvents.playVideo(url, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleSetContent(@NotNull String content) {
        postAppEvent(new MraidAppEvent.SetConsent(content));
    }

    /**
     * A JSON null or absent "value" stores null for the key, and any max-age is then ignored. With
     * a value, max-age is read as a double and passed to the store; a non-numeric max-age throws,
     * so nothing is stored and the error is logged.
     */
    private void handleSetGlobalPersistedParameter(@Nullable JSONObject eventArguments) {
        if (eventArguments == null) {
            return;
        }

        try {
            String key = eventArguments.getString("key");
            String value;
            if (!eventArguments.isNull("value")) {
                value = eventArguments.getString("value");
                if (eventArguments.has("max-age")) {
                    double maxAge = eventArguments.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAge);
                } else {
                    mGlobalParametersStore.set(key, value);
                }
            } else {
                mGlobalParametersStore.set(key, null);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void handleSignIn() {
        postAppEvent(MraidAppEvent.OpenSignIn.INSTANCE);
    }

    /**
     * Reuses the incoming properties as the analytics message, overwriting any notificationType
     * with the form type.
     */
    private void handleSubmitForm(@NotNull JSONObject channelProperties) {
        try {
            channelProperties.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(channelProperties);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    /**
     * With a null payload or a missing "text" field the exception is caught and logged, so no
     * toast appears; empty text is skipped as well.
     */
    private void handleToast(@Nullable JSONObject payload) {
        try {
            String text = payload.getString("text");
            if (!TextUtils.isEmpty(text) && mToastPresenter != null) {
                mToastPresenter.showToast(text);
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private void postAppEvent(@NotNull MraidAppEvent appEvent) {
        if (mAppEvents != null) {
            mAppEvents.onMraidAppEvent(appEvent);
        }
    }

    private void sendEventToAnalytics(@NotNull JSONObject message) {
        if (mAnalyticsMraidEventProcessor == null) {
            return;
        }
        mAnalyticsMraidEventProcessor.processAnalyticsEvent(message);
    }

    /**
     * Adds the URL to the message itself before sending, so the caller's message object keeps the
     * url field afterwards.
     */
    private void sendOpenUrlAnalytics(@NotNull JSONObject message, @NotNull String url) throws JSONException {
        message.put(URL_KEY, url);
        sendEventToAnalytics(message);
    }

    /**
     * The eventArguments string is only logged; all handler input comes from the properties JSON
     * and its "payload" object.
     */
    public void handleEventMessage(@NotNull String base, @NotNull String properties, @NotNull String eventArguments, @Nullable String adIdentifier, @NotNull Context context) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + properties);
        Log.debug("Callback: " + eventArguments);

        JSONObject parameters;
        JSONObject argumentsToUse;
        try {
            parameters = new JSONObject(properties);
            if (adIdentifier != null) {
                // Added before dispatch so that every analytics message built from parameters
                // names the ad it came from.
                parameters.put("adIdentifier", adIdentifier);
            }
            argumentsToUse = null;
            // A "payload" present but not a JSON object makes getJSONObject throw, so the whole
            // message is dropped through the catch.
            if (parameters.has(PAYLOAD_KEY)) {
                argumentsToUse = parameters.getJSONObject(PAYLOAD_KEY);
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }

        // A base name that matches no case is ignored without logging.
        switch (base) {
            case "mraid.open":
                handleOpenUrl(context, parameters, argumentsToUse);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, parameters, argumentsToUse);
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(parameters);
                break;
            case "richie.submitForm":
                handleSubmitForm(parameters);
                break;
            case "richie.nativeRequest":
                handleNativeRequest(parameters, argumentsToUse);
                break;
            case "richie.enableSwipingInContainer":
                handleEnableSwipingInContainer(true);
                break;
            case "richie.disableSwipingInContainer":
                handleEnableSwipingInContainer(false);
                break;
            case "richie.insertNewsArticleAds":
                handleInsertNewsArticleAds(argumentsToUse);
                break;
            case "richie.placeNewsArticleAd":
                handlePlaceNewsArticleAd(argumentsToUse);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(parameters, argumentsToUse);
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(argumentsToUse);
                break;
            case "richie.close":
                handleClose();
                break;
            case "richie.openSignIn":
                handleSignIn();
                break;
            case "richie.setConsent":
                // Consent is passed on as the payload's JSON text; a message without a payload
                // sends no event.
                if (argumentsToUse != null) {
                    handleSetContent(argumentsToUse.toString());
                }
                break;
            case "richie.showToast":
                handleToast(argumentsToUse);
                break;
        }
    }

    /**
     * Sends a native open request through the same path as a page's mraid.open, so interceptor,
     * delegate and analytics rules apply to it too.
     */
    public void postMraidOpenUrl(@NotNull String url, @Nullable String adIdentifier, @NotNull Context context) {
        String message = "{\"payload\":{\"url\":\"" + url + "\"}}";
        String eventArguments = "";
        String base = "mraid.open";
        handleEventMessage(base, message, eventArguments, adIdentifier, context);
    }

    public void postNativePageChange(int index, @NotNull String id) {
        if (mAnalyticsMraidEventProcessor != null) {
            mAnalyticsMraidEventProcessor.processNativePageChangeEvent(index, id);
        }
    }

    public void setAppEvents(@Nullable AppEvents appEvents) {
        mAppEvents = appEvents;
    }

    public void setCallbackHandler(@Nullable CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void setOpenLinkDelegate(@Nullable OpenLinkDelegate delegate) {
        mOpenLinkDelegate = delegate;
    }

    public void setToastPresenter(@Nullable ToastPresenter toastPresenter) {
        mToastPresenter = toastPresenter;
    }

    public void setUrlInterceptor(@Nullable UrlInterceptor urlInterceptor) {
        this.mUrlInterceptor = urlInterceptor;
    }
}

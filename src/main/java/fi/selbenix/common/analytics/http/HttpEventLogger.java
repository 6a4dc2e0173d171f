/*
 * Turns named analytics events into configured HTTP requests. onEvent first adds app, device,
 * time, consent and external attributes to the event. It then looks up the event's name in the
 * configuration and, for each matching request, builds a consent-filtered context and renders the
 * body, headers and URL from it before queueing a download. External attributes live in the value
 * provider's shared map, and every change to them is reported back through onEvent as a change
 * event. onCreate fills the app and display fields; until it runs, those fields keep their
 * defaults.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.ExternalValueProvider;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.AnalyticsContextUpdater;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.sharedstate.SharedStateStorage;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider, AnalyticsContextUpdater {
    public interface PrivacyPolicyConsentProvider {
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    };

    /**
     * A null configuration turns off sending, consent filtering and bound parameters; attributes
     * are still injected into events.
     */
    @Nullable private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    @Nullable private final IUrlDownloadQueue mDownloadQueue;
    @Nullable private final String mUserAgent;
    @Nullable private final SharedStateStorage mSharedStateStorage;
    @Nullable private final ExternalValueProvider mValueProvider;

    /**
     * Letter S counts milliseconds, so three of them plus three literal zeros give six fractional
     * digits: 45 ms prints as 045000.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
    /**
     * The literal Z suffix is correct only because the constructor sets this format to UTC.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * No zone is set on this format, so it prints the device's default zone and its offset.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * Holds the most recent pending download for each response store key, so a later request can
     * cancel the one before it.
     */
    private final HashMap<String, URLDownload> mDebouncedStoreDownloads = new HashMap<String, URLDownload>();
    /**
     * Posting to the main looper runs the delayed queueing on the thread that mutates the map
     * above, which the public methods assert.
     */
    private final Handler mDebounceHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreate; while it is null, no Orientation attribute is added.
     */
    @Nullable private Display mDisplay;
    /**
     * These defaults stay in events if onCreate has not run or the package lookup fails.
     */
    @NonNull private String mVersionNumber = "unknown";
    @NonNull private String mAppName = "unknown";
    @NonNull private String mApplicationId = "unknown";
    @NonNull private String mDeviceType = "Android";

    public HttpEventLogger(@Nullable HttpAnalyticsConfiguration config, @Nullable IUrlDownloadQueue downloadQueue, @Nullable String userAgent, @Nullable SharedStateStorage sharedStateStorage, @NonNull ExternalValueProvider valueProvider) {
        mAnalyticsConfiguration = config;
        mDownloadQueue = downloadQueue;
        mUserAgent = userAgent;
        mSharedStateStorage = sharedStateStorage;
        mValueProvider = valueProvider;
        // Only the first two formats get UTC; the third keeps the device zone on purpose, because
        // it prints its own offset.
        mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Nullable
    private HashMap<String, Object> createEventContext(Event event) {
        Map<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) { return null; }

        HashMap<String, Object> context = new HashMap<>();
        setEventContextFromAttributes(event, context);
        if (!context.containsKey("EventId")) {
            context.put("EventId", UUID.randomUUID().toString());
        }
        injectBoundParameters(context);

        return context;
    }

    @Nullable
    private URLDownload createUrlDownload(HttpAnalyticsEvent analyticsEvent, String renderedUrl, byte[] body, Map<String, String> headers) {
        if (renderedUrl == null) {
            return null;
        }

        URL url = URLDownload.getUrlFromString(renderedUrl);
        if (url == null) {
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        String responseStoreKey = analyticsEvent.getResponseStoreKey();
        if (responseStoreKey != null) {
            // The response bytes are written to shared state only on success, so a failed request
            // leaves the earlier stored value in place.
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean success, Exception exception) {
                    if (!success) {
                        return;
                    }

                    mSharedStateStorage.set(responseStoreKey, download.getDownloadedBytes());
                }
            });
        } else {
            download.setListener(new URLDownload.Listener() {});
        }

        Iterator<String> headerKeysIterator = headers.keySet().iterator();
        while (headerKeysIterator.hasNext()) {
            String headerKey = headerKeysIterator.next();
            download.setRequestHeader(headerKey, headers.get(headerKey));
        }

        // The lookup ignores case, so a configured "Content-Type" also stops the default from
        // being set.
        String givenContentTypeHeader = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
        if (givenContentTypeHeader == null ) {
            if (analyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.JSON);
            } else if (analyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.FORM);
            }
        }

        download.setBytesToUpload(body);
        // With zero retries, a failed request is dropped and not sent again.
        download.setMaxRetryCount(0);

        String methodToken = analyticsEvent.getMethod();
        if (methodToken == null) {
            return null;
        }

        URLDownload.RequestMethod method = getRequestMethod(methodToken);
        if (method == null) {
            return null;
        }

        download.setRequestMethod(method);
        download.setRequestHeader("User-Agent", mUserAgent);

        return download;
    }

    /**
     * For example, the key section gives "Context Analytics Attribute Change: section"; such
     * events are sent only if the configuration lists that exact name.
     */
    private static String eventForContextAttributeChange(String key) {
        return "Context Analytics Attribute Change: " + key;
    }
    private static String eventForGlobalAttributeChange(String key) {
        return "Global Analytics Attribute Change: " + key;
    }

    @Nullable
    private static URLDownload.RequestMethod getRequestMethod(String methodName) {
        switch (methodName) {
            case "GET":
                return URLDownload.RequestMethod.GET;

            case "POST":
                return URLDownload.RequestMethod.POST;

            default:
                Log.error("Unexpected method: " + methodName);
                return null;
        }
    }

    /**
     * The locale comes from the system resources, so it is the device's first locale, not one set
     * by the app.
     */
    private void injectAppInfo(Event event) {
        event.setAttribute("AppName", mAppName);
        if (mValueProvider.getValues().getAppInstallIdentifier() != null) {
            event.setAttribute("AppInstallIdentifier", mValueProvider.getValues().getAppInstallIdentifier().getId());
        }
        event.setAttribute("Version", mVersionNumber);
        event.setAttribute("BundleID", mApplicationId);
        event.setAttribute("Locale", LocaleListCompat.wrap(Resources.getSystem().getConfiguration().getLocales()).get(0).toString());
        event.setAttribute("Platform", "Android");
    }

    private void injectAppSetInfo(Event event) {
        if (mValueProvider.getValues().getAppSetIdentifier() != null) {
            event.setAttribute("AppSetIdentifier", mValueProvider.getValues().getAppSetIdentifier());
        }
    }

    /**
     * Runs only when both a configuration and a consent object exist. Each parameter writes into
     * the context with access to the consent state.
     */
    private void injectBoundParameters(HashMap<String, Object> context) {
        if (mAnalyticsConfiguration != null) {
            PrivacyPolicyConsentInterface ppc = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
            if (ppc != null) {
                BoundParameter[] boundParameters = mAnalyticsConfiguration.getBoundParameters();
                if (boundParameters != null) {
                    for (BoundParameter boundParameter : boundParameters) {
                        boundParameter.injectIntoContext(context, ppc);
                    }
                }
            }
        }
    }

    /**
     * Without a consent object, these three attributes are left out of the event rather than set
     * to null.
     */
    private void injectConsent(Event event) {
        PrivacyPolicyConsentInterface ppc = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        if (ppc == null) {
            return;
        }
        event.setAttribute("PrivacyPolicyConsentString", ppc.getAnalyticsPrivacyPolicyConsentString());
        event.setAttribute("IABTCString", ppc.getIabString());
        event.setAttribute("USTCString", ppc.getUsString());
    }

    private void injectDeviceInfo(Event event) {
        event.setAttribute("Device", mDeviceType);
        event.setAttribute("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * External attributes overwrite any attribute of the same name already on the event. The app,
     * device and consent attributes injected after them can in turn overwrite them.
     */
    private void injectExternalAttributes(Event event) {
        Map<String, Object> externalAttributes = mValueProvider.getValues().getExternalAttributes();
        if (externalAttributes == null) {
            return;
        }

        final Map<String, Object> externalAttributesCopy = new HashMap<String, Object>(externalAttributes);
        
        for (Map.Entry<String, Object> entry : externalAttributesCopy.entrySet()) {
            event.setAttribute(entry.getKey(), entry.getValue());
        } 
    }

    /**
     * Order matters because later calls overwrite earlier keys: an external attribute named
     * Platform ends up as "Android" after injectAppInfo. The event passed in is changed in place.
     */
    private void injectExtraAttributes(Event event) {
        injectAppSetInfo(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    /**
     * Keeps an Orientation the caller set and computes one only when it is absent.
     */
    private void injectOrientation(Event event) {
        if (mDisplay == null) {
            return;
        }
        if (event.getAttributes() != null && event.getAttributes().containsKey("Orientation")) {
            return;
        }
        int orientation = AnalyticsUtils.getOrientationFromResolution(mDisplay);
        event.setAttribute("Orientation", AnalyticsUtils.getAnalyticsOrientation(orientation));
    }

    private void injectSignedInStatus(Event event) {
        event.setAttribute("UserIsSignedIn", mValueProvider.getValues().isSignedIn());
    }

    private void injectSystemInfo(Event event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
        event.setAttribute("IsAndroid", true);
        event.setAttribute("SDKVersion", 202602025);
        if (mValueProvider.getValues().getFirebaseInstanceId() != null) {
            event.setAttribute("FirebaseInstanceId", mValueProvider.getValues().getFirebaseInstanceId());
        }
    }

    /**
     * One Date feeds all three formats, so the timestamps agree to the millisecond.
     */
    private void injectTimestamp(Event event) {
        final Date now = new Date();
        event.setAttribute("Timestamp", mTimestampFormatDefault.format(now));
        event.setAttribute("TimestampUTC", mTimestampFormatRFC3339UTC.format(now));
        event.setAttribute("TimestampLocalTZ", mTimestampFormatRFC3339.format(now));
    }

    /**
     * Requests that name a required consent key are skipped unless that key is granted; requests
     * without one are sent even when no consent object exists. Headers whose template renders to
     * null are dropped. The URL is query-encoded after rendering, so values substituted into it
     * are encoded too.
     */
    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, Event event) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        final PrivacyPolicyConsentInterface ppc = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        String requiredPrivacyPolicyConsentKey = httpEvent.getRequiredPrivacyPolicyConsentKey();
        if (requiredPrivacyPolicyConsentKey != null) {
            if (ppc == null) {
                return;
            } else if (!ppc.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)) {
                return;
            }
        }

        HashMap<String, Object> context = createEventContext(event);
        byte[] body = HttpEventBodyRenderer.renderEventBody(httpEvent, context);

        HashMap<String, String> headers = new HashMap<String, String>();

        if (httpEvent.getHeaders() != null && httpEvent.getHeaders().size() > 0) {
            Iterator<String> headersIterator = httpEvent.getHeaders().keySet().iterator();
            while (headersIterator.hasNext()) {
                String headerKey = headersIterator.next();
                String templatedHeader = httpEvent.getHeaders().get(headerKey);
                String headerValue = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(templatedHeader, context, false);
                if (headerValue != null) { headers.put(headerKey, headerValue); }
            }
        }

        String renderedUrl = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpEvent.getUrl(), context, false);
        String safeUrl = StringKt.encodeUrlQueryAllowed(renderedUrl);

        URLDownload download = createUrlDownload(httpEvent, safeUrl, body, headers);
        if (download == null) {
            return;
        }

        // Requests that store their response are debounced per key. With events at 0, 200 and 400
        // ms, the first two downloads are canceled and only the third is queued, at 900 ms; the
        // runnables for the canceled ones see isCanceled and return.
        String responseStoreKey = httpEvent.getResponseStoreKey();
        if (responseStoreKey != null) {
            URLDownload existingDownload = mDebouncedStoreDownloads.get(responseStoreKey);
            if (existingDownload != null) {
                existingDownload.cancel();
            }
            mDebouncedStoreDownloads.put(responseStoreKey, download);
            mDebounceHandler.postDelayed(() -> {
                if (download.isCanceled()) { return; }
                mDownloadQueue.queueDownload(download);
            }, 500);
        } else {
            mDownloadQueue.queueDownload(download);
        }
    }

    /**
     * For each consent key that is not granted, removes the attributes tied to it. With no consent
     * object, nothing is removed.
     */
    private void removeAttributesWithoutConsent(HashMap<String, Object> context) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        final PrivacyPolicyConsentInterface ppc = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        if (ppc == null) {
            return;
        }

        for (String key : mAnalyticsConfiguration.getConsentKeys()) {
            if (!ppc.hasPrivacyConsentForKey(key)) {
                for (String attribute : mAnalyticsConfiguration.attributesForConsentKey(key)) {
                    context.remove(attribute);
                }
            }
        }
    }

    /**
     * The context gets every attribute of the event, including those onEvent injected, before
     * consent filtering.
     */
    private void setEventContextFromAttributes(Event event, HashMap<String, Object> context) {
        Map<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) {
            return;
        }

        context.putAll(eventAttributes);
        removeAttributesWithoutConsent(context);
    }

    @Override
    public void addExternalAttributes(Map<String, Object> attributes) {
        Assertions.assertMainThread();

        final HashSet<String> modifiedKeys;
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            modifiedKeys = new HashSet<>();
            Map<String, Object> values = mValueProvider.getValues().getExternalAttributes();
            
            for (String key : values.keySet()) {
                Object newValue = attributes.get(key);
                Object oldValue = values.get(key);

                if (newValue != null) {
                    if (!newValue.equals(oldValue)) {
                        modifiedKeys.add(key);
                    }
                } else {
                    modifiedKeys.add(key);
                }
            }
            values.putAll(attributes);
        } else {
            modifiedKeys = null;
            mValueProvider.getValues().setExternalAttributes(new HashMap<String, Object>(attributes));
        }
        
        for (String key : attributes.keySet()) {
            if ((modifiedKeys == null) || !modifiedKeys.contains(key)) {
                onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }

        if (modifiedKeys != null) {
            for (String key : modifiedKeys) {
                onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }
    }

    @Nullable
    @Override
    public Map<String, Object> analyticsContext() {
        // A nameless event only carries the injected attributes here; it never goes through
        // onEvent. Unlike a request context, this one gets no EventId.
        Event event = Event.create("");
        injectExtraAttributes(event);

        HashMap<String, Object> context = new HashMap<>();
        Map<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) {
            return context;
        }

        context.putAll(eventAttributes);
        removeAttributesWithoutConsent(context);
        injectBoundParameters(context);
        return context;
    }

    @Override
    public void endSession() {
        // Session events are sent only if the configuration has an entry with this exact name.
        Assertions.assertMainThread();
        onEvent(Event.create("Did end session"));
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Context context) {
        // A NameNotFoundException leaves the fields set before it and skips mApplicationId. The
        // display and device type are still set.
        mDisplay = AndroidVersionUtils.display(context);

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                mVersionNumber = packageInfo.versionName;
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (applicationInfo != null) {
                    mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }

            mApplicationId = context.getPackageName();
        } catch (PackageManager.NameNotFoundException exception) {
            // Just omit the app version and the app name then
            Log.error("unable to get app info for analytics");
        }

        // Reading the device type from resources replaces the "Android" default.
        mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    @Override
    public void onEvent(Event event) {
        Assertions.assertMainThread();

        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.getEvents() == null) {
            return;
        }

        Log.verbose("Logging event: " + event.getName());
        // Attributes are injected before the configuration lookup, so the event is changed even
        // when no request is configured for its name.
        injectExtraAttributes(event);

        if (!mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
            return;
        }

        HttpAnalyticsEvent[] httpEvents = mAnalyticsConfiguration.getEvents().get(event.getName());
        if (httpEvents == null) {
            return;
        }

        // Each configured request is checked and sent on its own, so one dropped request does not
        // stop the others.
        for (HttpAnalyticsEvent httpEvent : httpEvents) {
            processAndSendHttpEvent(httpEvent, event);
        }
    }

    @Override
    public void removeExternalAttribute(String key) {
        Assertions.assertMainThread();
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            mValueProvider.getValues().getExternalAttributes().remove(key);
        }
    }

    @Override
    public void resumeSession() {
        Assertions.assertMainThread();
        onEvent(Event.create("Did resume session"));
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        // The flag is read again each time UserIsSignedIn is injected, so it applies to later
        // events only.
        Assertions.assertMainThread();
        mValueProvider.getValues().setSignedIn(signedIn);
    }

    @Override
    public void startSession() {
        Assertions.assertMainThread();
        onEvent(Event.create("Did start session"));
    }

    @Override
    public void update(Map<String, ?> values) {
        Assertions.assertMainThread();

        HashMap<String, Object> newValues = new HashMap<String, Object>();

        Iterator<String> keysIterator = values.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();

            Object value = values.get(key);
            if (value != null) {
                newValues.put(key, value);
            } else {
                removeExternalAttribute(key);
            }
        }

        addExternalAttributes(newValues);
    }
}

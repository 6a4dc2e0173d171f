package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.ads.internal.NativeMultiPageView;
import fi.selbenix.ads.internal.NativeView;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;
import fi.selbenix.common.webview.WebViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link View} that displays a Richie ad. The ad can be either an interactive web ad or a native ad.
 * To display an ad, first create an instance of this class, and then call {@link #configure(SlotAdFlight, Listener)}
 * to configure the view.
 */
public final class AdView extends LinearLayout {

    /**
     * Same as configureAdView; unlike the SlotAdFlight overload, it does not register the view
     * with a slot.
     */
    public void configure(Ad ad, Listener listener) {
        configureAdView(ad, listener);
    }

    /**
     * On the native path this fires right after the content view is added; on the web path it
     * fires from onWebViewLoaded.
     */
    public interface Listener {

        /**
         * Called when the creative has finished loading and is ready to be displayed.
         */
        void onAdLoaded(Ad ad);
    }

    /**
     * Highest featureLevel that isNativeAdConfigValid accepts; a config with level 0 or above this
     * value makes the ad fall back to the web view.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 2;
    /**
     * Read from the ad's own directory; when the file is present and valid, the ad is shown
     * natively instead of in the web view.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";
    /**
     * Each list runs its callbacks in the order they were added, and dispose clears all three
     * lists.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    /**
     * Run by dispose only when didAppear never succeeded for this view.
     */
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    /**
     * The single child that fills this view, either the web view or a native view; onMeasure and
     * onLayout forward to it.
     */
    private View mContentView;
    private Ad mAd;
    private Listener mListener;
    @Nullable
    private ActivityLifecycleNotifier mActivityLifecycleNotifier;
    @Nullable
    private ApplicationLifecycle mApplicationLifecycle;
    private RichieMraidEventProcessor mEventProcessor;
    private MraidWebViewWrapper mMraidWebViewWrapper;
    /**
     * Reset on each successful didAppear; impression durations are measured from it, in seconds.
     */
    private Date mAdImpressionStart;
    private boolean mAdViewLoadFailed;
    private AdManagerInternal mAdManager;
    private boolean mIsTouchInterceptionEnabled;
    /**
     * postImpression posts nothing until this is true, so a span seen before the content was ready
     * is not counted.
     */
    private boolean mAdViewLoaded;
    private boolean mAdViewVisible;
    /**
     * True while the view was visible when the app went to the background, so the next foreground
     * event calls didAppear again.
     */
    private boolean mAdViewVisibleButInBackground;
    /**
     * Stays true once didAppear has succeeded once; dispose checks it to decide whether the
     * did-not-appear callbacks run.
     */
    private boolean mAdViewShown;
    /**
     * Once set, the public entry points log and return, and the async loading steps stop early.
     */
    private boolean mDisposed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The web view is added as the child before it has any content; loading starts only after the
     * MRAID files have been copied.
     */
    private void createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor, AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        addView(mMraidWebViewWrapper.getWebView());
        mContentView = mMraidWebViewWrapper.getWebView();
        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    private void copyMraidAndStartLoading(final Ad ad, final AdManagerInternal adManager, final MraidWebViewWrapper mraidWebViewWrapper) {
        // The copy runs on the manager's executor. The second step, which calls load, is skipped
        // if the view was disposed in the meantime, because dispose has already released the
        // wrapper.
        LegacyAsyncTask.voidAsyncTask(
                () -> {
                    adManager.copyMraid(ad.getUuid().toString(), ad.getContainerDir());
                    return null;
                },
                () -> {
                    if (mDisposed) {
                        return null;
                    }
                    Log.debug("URL: " + ad.getLocalIndexURL());
                    mraidWebViewWrapper.load();
                    return null;
                },
                adManager.getExecutor());
    }

    @Nullable
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
        // Only an Activity context gets a notifier; if the activity is destroyed before dispose is
        // called, it disposes this view.
        return context instanceof Activity ? new ActivityLifecycleNotifier((Activity) context) {
            @Override
            public void onActivityDestroyed() {
                if (mDisposed) {
                    return;
                }
                Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                dispose();
            }
        } : null;
    }

    @Nullable
    private ApplicationLifecycle createApplicationLifecycle(Context context) {
        // Only for Activity contexts. Going to the background ends the current impression through
        // didDisappear, and returning to the foreground starts a new one through didAppear.
        return context instanceof Activity ? new ApplicationLifecycle(new ApplicationLifecycle.Callbacks() {
            @Override
            public void onAppToForeground() {
                if (mAdViewVisibleButInBackground) {
                    didAppear();
                }

                // Cleared on every foreground event, so a later foreground event without a
                // background event in between does not call didAppear again.
                mAdViewVisibleButInBackground = false;
            }

            @Override
            public void onAppToBackground() {
                if (mAdViewVisible) {
                    didDisappear();
                    mAdViewVisibleButInBackground = true;
                }
            }
        }, true) : null;
    }

    private MraidWebViewWrapper createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor) {
        MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad, false);
        WebView webView = mraidWebViewWrapper.getWebView();
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Most of these callbacks do nothing; only load failure and load success change this
        // view's state.
        mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public boolean contentInterceptedByClient(String url) {
                return false;
            }

            @Override
            public void onHideCustomView(WebView view) {
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                // Makes postImpression post an ad_load_failed error event later instead of an
                // impression.
                mAdViewLoadFailed = true;
            }

            @Override
            public void onWebViewLoaded(boolean isMraid) {
                Log.debug("");
                if (mDisposed) {
                    return;
                }
                // An MRAID page resets the loaded flag, so the steps below treat it as a first
                // load. If the view is already visible, the wrapper gets didAppear, and the
                // listener is notified again.
                if (isMraid) {
                    mAdViewLoaded = false;
                }
                if (mAdViewVisible && !mAdViewLoaded) {
                    mraidWebViewWrapper.didAppear();
                }
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onConsoleMessage(final String consoleMessage) {
            }

            @Override
            public void onEventReceived(String type, String data) {
            }

            @Override
            public void onLinkClicked(String url) {
            }

            @Override
            public void onMraidAppEvent(MraidAppEvent appEvent) {
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                return null;
            }

            @Override
            public boolean skipOverrideUrlLoading(View view, String url) {
                return false;
            }
        });
        // The URL is only stored here; load is called from copyMraidAndStartLoading once the files
        // are in place.
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());
        return mraidWebViewWrapper;
    }

    /**
     * Type 1 builds a single-page NativeView and type 2 a NativeMultiPageView. The
     * touch-interception flag is read at this moment, so setTouchInterceptionEnabled only affects
     * views built after it is called.
     */
    private void createNativeView(final JSONObject config, Executor executor, Ad ad, int adType) {
        NativeView.Listener nativeViewListener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(String url) {
                onNativeViewLinkClicked(url);
            }

            @Override
            public void onPageChange(int page) {
                onNativeViewPageChange(page);
            }
        };
        View view;
        switch (adType) {
            case 1:
                view = new NativeView(getContext(), ad, config, nativeViewListener, executor, mIsTouchInterceptionEnabled);
                break;
            case 2:
                view = new NativeMultiPageView(getContext(), ad, config, executor, nativeViewListener, mIsTouchInterceptionEnabled);
                break;
            default:
                Log.warn("Unexpected ad type: " + adType);
                // Any other type adds no child, leaves mContentView null and never calls
                // onAdLoaded.
                return;
        }

        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);
        mContentView = view;
        // Native content counts as loaded as soon as it is added, so the listener is called here
        // without waiting for a page load.
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    /**
     * Callbacks added after dispose are kept but never run, since didAppear and didDisappear
     * return early once disposed.
     */
    public void addViewDidAppearCallback(Runnable runnable) {
        mViewDidAppearCallbacks.add(runnable);
    }

    public void addViewDidDisappearCallback(Runnable runnable) {
        mViewDidDisappearCallbacks.add(runnable);
    }

    public void addViewDidNotAppearCallback(Runnable runnable) {
        mViewDidNotAppearCallbacks.add(runnable);
    }

    /**
     * Configure and load the ad view with an existing ad. This is a no-op if the {@link AdView} already has an ad,
     * because an ad view cannot be reused.
     *
     * @param ad a previously formed ad.
     * @param listener the ad's lifecycle listener
     */
    public void configureAdView(Ad ad, Listener listener) {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAd != null) {
            // Ad views are not reusable
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // Lifecycle hooks are created here, not in the constructors, so a view that is never
        // configured registers none.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());
        mAdManager = AdManager.getInstance();
        // mAd is set before loading starts, so any later call is rejected by the reuse check
        // above.
        mAd = ad;
        mListener = listener;
        mEventProcessor = mAdManager.getEventProcessor();
        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    /**
     * Seconds since the last didAppear, as a decimal string; a start 2500 ms ago gives 2.5, and a
     * view where didAppear never ran gives 0.
     */
    private String getImpressionDurationAsString() {
        String duration = "0";
        if (mAdImpressionStart != null) {
            duration = String.valueOf((new Date().getTime() - mAdImpressionStart.getTime()) / 1000.0);
        }
        return duration;
    }

    // 0: no native type, 1: single page native ad, 2: multipage native ad
    private static int getNativeAdConfigType(JSONObject config) {
        JSONArray layers = config.optJSONArray("layers");
        if (layers == null || layers.length() == 0) {
            return 0;
        }
        JSONObject firstLayerJsonObject = layers.optJSONObject(0);
        if (firstLayerJsonObject == null) {
            return 0;
        }
        // Only the first layer's type decides: multipage gives 2, any other non-empty type gives
        // 1, and a missing or empty type gives 0.
        String layerTypeString = firstLayerJsonObject.optString("type");
        if (TextUtils.isEmpty(layerTypeString)) {
            return 0;
        } else if (layerTypeString.equals("multipage")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Accepts any nonzero featureLevel not above AD_CONFIG_FEATURE_LEVEL, provided a layers key is
     * present. For example, 2 passes while 0 and 3 fail. A missing or non-integer featureLevel
     * makes getInt throw, which returns false.
     */
    private static boolean isNativeAdConfigValid(JSONObject config) {
        if (config == null) {
            Log.error("Missing native ad config.");
            return false;
        }
        try {
            int featureLevel = config.getInt("featureLevel");
            if (featureLevel != 0 && featureLevel <= AD_CONFIG_FEATURE_LEVEL) {
                if (!config.has("layers")) {
                    Log.error("Native ad layers config is missing.");
                    return false;
                }
                return true;
            }
            Log.error("Native ad feature level " + featureLevel + " not supported");
            return false;
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }
    }

    /**
     * Reads the native config on the manager's executor, then builds native or web content from
     * the result; both steps stop early if the view was disposed meanwhile.
     */
    private void loadAdView(final AdManagerInternal adManager, final Ad ad, final RichieMraidEventProcessor eventProcessor) {
        LegacyAsyncTask.asyncTask(
                () -> {
                    if (mDisposed) {
                        return null;
                    }
                    Log.verbose("Loading native ad config from disk.");
                    return loadNativeAdConfig(ad);
                },
                result -> {
                    JSONObject nativeAdConfig = (JSONObject) result;
                    if (mDisposed) {
                        return null;
                    }
                    int adType;
                    // A missing config file, or one that fails validation, selects the web view as
                    // type 3; only a file that is present but invalid is logged as an error.
                    if (nativeAdConfig != null && isNativeAdConfigValid(nativeAdConfig)) {
                        adType = getNativeAdConfigType(nativeAdConfig);
                    } else {
                        if (nativeAdConfig != null) {
                            Log.error("Native ad expected but could not load config! Falling back to MRAID ad.");
                        }
                        // MRAID ad
                        adType = 3;
                    }
                    // A valid config whose first layer has no type gives 0 and reaches the default
                    // branch, so no content view is created.
                    switch (adType) {
                        case 1:
                        case 2:
                            Log.verbose("Loading native ad. (" + adType + ")");
                            createNativeView(nativeAdConfig, adManager.getExecutor(), ad, adType);
                            setBackgroundColor(Color.BLACK);
                            break;
                        case 3:
                            Log.verbose("Loading MRAID ad.");
                            createMraidWebView(ad, eventProcessor, adManager);
                            setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            Log.error("Ad type should be mraid or native.");
                            break;
                    }

                    // The background is black behind native content and white behind the web view;
                    // the child itself is made transparent so this color shows through.
                    if (mContentView != null) {
                        mContentView.setBackgroundColor(Color.TRANSPARENT);
                        // The new child is sized to this view's current bounds right away, without
                        // waiting for the next layout pass; a view that has not been laid out yet
                        // gives 0 by 0.
                        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
                        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
                        mContentView.measure(widthMeasureSpec, heightMeasureSpec);
                        mContentView.layout(0, 0, getWidth(), getHeight());
                    }
                    return null;
                },
                adManager.getExecutor());
    }

    /**
     * Returns the parsed richiead-index.json from the ad's directory; loadAdView treats a null
     * result as meaning there is no native ad.
     */
    private static JSONObject loadNativeAdConfig(Ad ad) {
        File jsonFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(jsonFile);
    }

    /**
     * Does nothing after dispose, because dispose clears mEventProcessor and mAd.
     */
    private void onNativeViewLinkClicked(String url) {
        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
        }
    }

    private void onNativeViewPageChange(int page) {
        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postNativePageChange(page, mAd.getIdentifier());
        }
    }

    /**
     * Calls made while the view is already visible are ignored, so the impression start is not
     * reset. Each successful call restarts the timer and runs the appear callbacks.
     */
    public void didAppear() {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        Log.debug("id: " + mAd.getIdentifier());

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }
        // Native content is told directly; web content was already told through its wrapper above.
        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).didAppear();
        }

        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;
        for (Runnable runnable : mViewDidAppearCallbacks) {
            runnable.run();
        }
    }

    /**
     * Posts one impression for the current visible span, then clears the visible flag, so a second
     * call without didAppear in between does nothing.
     */
    public void didDisappear() {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (!mAdViewVisible) {
            Log.verbose("Ad view is not visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        Log.debug("id: " + mAd.getIdentifier());

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;
        for (Runnable runnable : mViewDidDisappearCallbacks) {
            runnable.run();
        }
    }

    /**
     * Configure the view with the ad of a slot ad flight and register the view with the flight.
     */
    public void configure(SlotAdFlight slotAdFlight, Listener listener) {
        // Registration needs mAdManager, which configureAdView sets only on the first call on a
        // view that has not been disposed.
        configureAdView(slotAdFlight.getAd(), listener);
        Assertions.assertTrue(mAdManager != null);
        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    /**
     * Dispose the ad. This ad view must not be used after this.
     */
    public void dispose() {
        // Before configure, dispose returns here without setting mDisposed, and a later call is
        // needed.
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        // A view with no ad and no content has nothing to release and is left undisposed.
        if (mAd == null && mMraidWebViewWrapper == null && mContentView == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mAd != null) {
            Log.debug("id: " + mAd.getIdentifier());
        } else {
            Log.error("AdView has not been configured.");
        }

        // Runs only if didAppear never succeeded; dispose itself posts no impression, even for a
        // view that is still visible.
        if (!mAdViewShown) {
            for (Runnable runnable : mViewDidNotAppearCallbacks) {
                runnable.run();
            }
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }
        // mContentView is cleared only for native content; on the web path it still refers to the
        // web view.
        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).dispose();
            mContentView = null;
        }
        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }
        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        // References are dropped only after the wrapper and lifecycle hooks are released, and
        // mDisposed is set last so the checks above see the live state.
        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();
        mDisposed = true;
    }

    @Nullable
    public WebViewWrapper getWebViewWrapper() {
        // Null before the web path has run, for native ads, and after dispose.
        return mMraidWebViewWrapper != null ? mMraidWebViewWrapper.getWebViewWrapper() : null;
    }

    /**
     * @return true if touch interception is enabled for the native ad views created by this {@link AdView}.
     */
    public boolean isTouchInterceptionEnabled() {
        return mIsTouchInterceptionEnabled;
    }

    /**
     * Detaching while visible posts the impression and clears the visible flag without calling
     * didDisappear, so the wrapper and the disappear callbacks are not notified.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDisposed) {
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    /**
     * Reports ad_load_failed, with the seconds visible and the ad identifier, through the
     * manager's error analytics.
     */
    private void postError() {
        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            JSONArray message = new JSONArray().put("ad_load_failed");
            JSONObject data = new JSONObject();
            data.put("duration", getImpressionDurationAsString());
            data.put("adID", mAd.getIdentifier());
            mAdManager.addErrorAnalyticsEvent(message, data);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * The checks run in this order: didAppear never called, content not loaded, load failed (which
     * posts an error instead), then no event processor.
     */
    private void postImpression(final String id) {
        Log.debug("");

        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }

        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }

        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }

        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The duration goes in unquoted as a JSON number, for example
        // {"notificationType":"impression","duration":2.5}.
        String message = "{\"notificationType\":\"impression\",\"duration\":" + getImpressionDurationAsString() + "}";
        mEventProcessor.handleEventMessage("richie.analyticsevent", message, null, id, getContext());
    }

    /**
     * The child always gets this view's full area from its own origin; bounds 10,20 to 110,220 lay
     * it out at 0,0 to 100,200.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContentView != null) {
            Log.verbose("layout: " + l + "," + t + "-" + r + "," + b);
            mContentView.layout(0, 0, r-l, b-t);
        }
    }

    /**
     * This view's own measure specs are passed unchanged to its single child.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mContentView != null) {
            Log.verbose("width spec: " + widthMeasureSpec + ", height spec: " + heightMeasureSpec);
            mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Affects only native views created after this call; existing content keeps the value it was
     * built with.
     */
    public void setTouchInterceptionEnabled(boolean touchInterceptionEnabled) {
        mIsTouchInterceptionEnabled = touchInterceptionEnabled;
    }
}

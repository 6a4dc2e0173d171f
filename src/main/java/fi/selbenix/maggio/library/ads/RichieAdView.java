/*
 * Wraps an AdView for one SlotAdFlight as an AdViewContainer. The view is created lazily on the
 * first load or preload and is exposed only after it has loaded. Both load and preload go through
 * loadAdView: if the ad is already loaded, the callback runs at once. Otherwise the callback is
 * stored and the view is created with this object as its listener, and onAdLoaded marks the ad
 * loaded and runs the stored callback once. dispose releases the view and resets all state, so a
 * later load starts over.
 */
package fi.selbenix.maggio.library.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.Helpers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RichieAdView implements AdViewContainer, AdView.Listener {
    public static final int $stable = 8;
    private Function0<Unit> callback;
    private final Context context;
    private final int height;
    private boolean isAdLoaded;
    private AdView richieAdView;
    private final SlotAdFlight slotAdFlight;
    private final int width;

    /**
     * Width and height are in dp and are converted to pixels only when the view is created.
     */
    public RichieAdView(Context context, int width, int height, SlotAdFlight slotAdFlight) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.slotAdFlight = slotAdFlight;
    }

    private final void createAdView() {
        // An AdView that already exists, loaded or still loading, is reused rather than
        // replaced by a new one.
        if (this.richieAdView != null) {
            return;
        }
        AdView adView = new AdView(this.context);
        // The converted pixel value is truncated to an int, so 100.5 px becomes 100.
        int widthInPixels = (int) Helpers.convertDpToPixels(this.context, this.width);
        int heightInPixels = (int) Helpers.convertDpToPixels(this.context, this.height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthInPixels, heightInPixels);
        // Centres the ad in its frame.
        layoutParams.gravity = Gravity.CENTER;
        adView.setLayoutParams(layoutParams);
        // Passing this object as the listener routes onAdLoaded here, which is what sets
        // isAdLoaded.
        adView.configure(this.slotAdFlight, this);
        this.richieAdView = adView;
    }

    private final void loadAdView(Function0<Unit> callback) {
        if (this.isAdLoaded) {
            callback.invoke();
            return;
        }
        // A second call made before the ad loads overwrites the stored callback, so only the
        // latest callback runs.
        this.callback = callback;
        createAdView();
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void didAppear() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.didAppear();
        }
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void didDisappear() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.didDisappear();
        }
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void dispose() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.dispose();
        }
        this.richieAdView = null;
        // Resetting this flag makes the next load create a new view and wait for it instead of
        // calling back at once.
        this.isAdLoaded = false;
        this.callback = null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public View getView() {
        // Returns null while the ad is still loading, even though the view already exists.
        if (this.isAdLoaded) {
            return this.richieAdView;
        }
        return null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void load(Function0<Unit> callback) {
        loadAdView(callback);
    }

    @Override // fi.selbenix.ads.AdView.Listener
    public void onAdLoaded(Ad ad) {
        this.isAdLoaded = true;
        Function0<Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        // Clearing the callback ensures it runs once, even if onAdLoaded fires again.
        this.callback = null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void preload(Function0<Unit> callback) {
        loadAdView(callback);
    }
}

/*
 * Builds a tappable native ad page as a FrameLayout of stacked child layers and keeps three lists
 * over them: mContentLayers for disposal, mImageLayers for loading, unloading and locating the
 * image, and mLinks for hit testing. Touches never reach the children: onInterceptTouchEvent takes
 * them all, onTouchEvent feeds them to a GestureDetector, and a single tap goes to onTap, which
 * tests links from last to first. Rect links are measured against the image rectangle of the first
 * visible image layer, so their hit area follows where that image is drawn.
 */
package fi.selbenix.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.DoubleRect;
import fi.selbenix.ads.INativeView;
import fi.selbenix.ads.NativeLinkLayer;
import fi.selbenix.ads.NativePageConfig;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a native ad, built from layers stacked in order, each filling the view. A tap on a
 * link layer reports its URL to the listener; the topmost link under the tap wins. Image files are
 * named relative to the ad's directory.
 *
 * A single-page ad is read from its config's "layers", each an object with a "type":
 * "color" ("color", e.g. "#ff0000"); "image" ("name", "width" and "height" in pixels, "scaleType"
 * "aspectFit" or "aspectFill", "orientation" "both", "portrait" or "landscape"); "link" ("url",
 * and either "x", "y", "width" and "height" as fractions of the image, or an overlay "image").
 * A page of a multipage ad comes from its {@link NativePageConfig}.
 */
@SuppressLint("ViewConstructor")
public final class NativeView extends FrameLayout implements INativeView {

    public interface Listener {
        /**
         * Called on a tap with the URL of the topmost link under it.
         */
        void onLinkClicked(String url);

        void onPageChange(int page);
    }

    /**
     * Pairs a hit-test layer with its URL. Rect layers exist only here and are never added as
     * views, while image link layers are also child views.
     */
    private static final class Link {
        final NativeLinkLayer layer;
        final String url;

        Link(NativeLinkLayer layer, String url) {
            this.layer = layer;
            this.url = url;
        }
    }

    private final Listener mListener;
    /**
     * When true, each ACTION_DOWN asks the parent not to intercept the rest of the gesture.
     */
    private final boolean mIsTouchInterceptionEnabled;
    private final GestureDetector mGestureDetector;
    /**
     * Every child added through this class, including the scroll indicator; dispose walks this
     * list.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();
    /**
     * Kept in add order, which getImageRect relies on because it uses the first visible one.
     */
    private final List<NativeImageLayer> mImageLayers = new ArrayList<>();
    /**
     * Kept in add order, which is also drawing order; onTap walks it backwards so the link added
     * last wins.
     */
    private final List<Link> mLinks = new ArrayList<>();
    @Nullable
    private View mScrollIndicator;

    private NativeView(Context context, Listener listener, boolean isTouchInterceptionEnabled) {
        super(context);
        mListener = listener;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // Coordinates are relative to this view and cut to whole pixels; the result is
                // whether a link was hit.
                return onTap(new Point((int) e.getX(), (int) e.getY()));
            }
        });
    }

    /**
     * A single-page ad. Its images load at once.
     */
    public NativeView(Context context, Ad ad, JSONObject config, Listener listener, Executor executor, boolean isTouchInterceptionEnabled) {
        this(context, listener, isTouchInterceptionEnabled);
        JSONArray layers = config.optJSONArray("layers");
        // Without a layers array the view has no children and no links.
        if (layers == null) {
            return;
        }
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            // Entries that are not objects are skipped. The rest are added in array order, so
            // later layers stack above earlier ones.
            if (layer != null) {
                addLayer(ad, layer, executor);
            }
        }
    }

    /**
     * One page of a multipage ad. Its image loads when {@link #loadImageLayers()} is called.
     */
    public NativeView(Context context, Ad ad, NativePageConfig pageConfig, Listener listener, Executor executor, boolean isTouchInterceptionEnabled) {
        this(context, listener, isTouchInterceptionEnabled);
        NativePageConfig.Image image = pageConfig.getImage();
        // The page image is always fitted and shown in both orientations.
        addImageLayer(new NativeImageLayer(context, new File(ad.getDir(), image.getName()).getPath(),
                NativeContentLayer.ASPECT_FIT, NativeContentLayer.BOTH, executor, image.getSize(), false));
        // Links of any other kind are ignored. Rect links add no view, while image links add an
        // overlay view above the page image.
        for (NativePageConfig.LinkLayer link : pageConfig.getLinks()) {
            if (link instanceof NativePageConfig.LinkLayer.Rect) {
                mLinks.add(new Link(new NativeLinkRectLayer(link.getUrl(), ((NativePageConfig.LinkLayer.Rect) link).getRect()), link.getUrl()));
            } else if (link instanceof NativePageConfig.LinkLayer.Image) {
                addImageLink(new File(ad.getDir(), ((NativePageConfig.LinkLayer.Image) link).getImageName()), link.getUrl());
            }
        }
        String scrollButtonName = pageConfig.getAnimatedScrollButtonName();
        if (scrollButtonName != null) {
            // Added last, so it is drawn above the page and its links. It sits in mContentLayers
            // to be disposed, but not in mLinks, so it is not itself a link.
            NativeSmallImageLayer scrollIndicator = new NativeSmallImageLayer(context, new File(ad.getDir(), scrollButtonName));
            mContentLayers.add(scrollIndicator);
            addView(scrollIndicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            mScrollIndicator = scrollIndicator;
        }
    }

    /**
     * Each bad or unknown layer is logged and left out, and parsing goes on with the next layer.
     */
    private void addLayer(Ad ad, JSONObject layer, Executor executor) {
        String type = layer.optString("type");
        switch (type) {
            case "color":
                try {
                    addContentLayer(new NativeColorLayer(getContext(), Color.parseColor(layer.optString("color"))));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    Log.warn("Bad color layer: " + layer);
                }
                break;
            case "image": {
                String name = layer.optString("name");
                int width = layer.optInt("width");
                int height = layer.optInt("height");
                // optInt gives 0 for a missing or non-numeric size, so such layers are rejected
                // here; for example, a width of "abc" becomes 0.
                if (name.isEmpty() || width <= 0 || height <= 0) {
                    Log.warn("Bad image layer: " + layer);
                    break;
                }
                // Only the exact value aspectFill fills; a missing or any other value fits.
                int scaleType = "aspectFill".equals(layer.optString("scaleType")) ? NativeContentLayer.ASPECT_FILL : NativeContentLayer.ASPECT_FIT;
                int orientation;
                switch (layer.optString("orientation")) {
                    case "portrait":
                        orientation = NativeContentLayer.PORTRAIT;
                        break;
                    case "landscape":
                        orientation = NativeContentLayer.LANDSCAPE;
                        break;
                    // A missing or unknown orientation shows the image in both orientations.
                    default:
                        orientation = NativeContentLayer.BOTH;
                }
                addImageLayer(new NativeImageLayer(getContext(), new File(ad.getDir(), name).getPath(), scaleType, orientation,
                        executor, new IntSize(width, height), true));
                break;
            }
            case "link": {
                String url = layer.optString("url");
                if (url.isEmpty()) {
                    Log.warn("Link layer without url: " + layer);
                } else if (layer.has("x") && layer.has("y") && layer.has("width") && layer.has("height")) {
                    DoubleRect rect = new DoubleRect(layer.optDouble("x"), layer.optDouble("y"), layer.optDouble("width"), layer.optDouble("height"));
                    mLinks.add(new Link(new NativeLinkRectLayer(url, rect), url));
                } else if (!layer.optString("image").isEmpty()) {
                    addImageLink(new File(ad.getDir(), layer.optString("image")), url);
                } else {
                    Log.warn("Link layer without area: " + layer);
                }
                break;
            }
            default:
                Log.warn("Unknown native ad layer type: " + type);
        }
    }

    /**
     * Each layer fills this view, so the layers overlap and child order decides which is drawn on
     * top.
     */
    private <T extends View & NativeContentLayer> void addContentLayer(T layer) {
        mContentLayers.add(layer);
        addView(layer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addImageLayer(NativeImageLayer layer) {
        mImageLayers.add(layer);
        addContentLayer(layer);
    }

    private void addImageLink(File imageFile, String url) {
        NativeImageLinkLayer layer = new NativeImageLinkLayer(getContext(), imageFile);
        addContentLayer(layer);
        mLinks.add(new Link(layer, url));
    }

    /**
     * Where the first visible image layer shows its image, in this view's coordinates, or null.
     */
    @Nullable
    public Rect getImageRect() {
        // The first visible layer decides the result even when its rect is null; later layers are
        // not tried.
        for (NativeImageLayer layer : mImageLayers) {
            if (layer.isVisible()) {
                Rect rect = layer.getImageRect();
                if (rect != null) {
                    // The layer gives its rect in its own coordinates, and offsetting by its
                    // position moves it into this view's. For example, (10,20,110,220) in a layer
                    // at left 5 becomes (15,20,115,220).
                    rect.offset(layer.getLeft(), layer.getTop());
                }
                return rect;
            }
        }
        return null;
    }

    public void hideScrollIndicator() {
        // Starts the fade only while the indicator is still visible, so calls after it has fully
        // faded do nothing.
        if (mScrollIndicator != null && mScrollIndicator.getAlpha() > 0f) {
            mScrollIndicator.animate().alpha(0f);
        }
    }

    public void loadImageLayers() {
        for (NativeImageLayer layer : mImageLayers) {
            layer.loadImage();
        }
    }

    public void unloadImageLayers() {
        for (NativeImageLayer layer : mImageLayers) {
            layer.unloadImage();
        }
    }

    @Override
    public void didAppear() {
        loadImageLayers();
    }

    @Override
    public void dispose() {
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
    }

    private boolean onTap(Point point) {
        // Read once per tap and shared by all rect tests; it may be null when no image layer is
        // visible.
        Rect imageRect = getImageRect();
        // Walks backwards, so with overlapping links at index 0 and 2, the one at 2 (added later
        // and drawn higher) is reported.
        for (int i = mLinks.size() - 1; i >= 0; i--) {
            Link link = mLinks.get(i);
            if (hits(link.layer, point, imageRect)) {
                Log.debug("Link tapped: " + link.url);
                mListener.onLinkClicked(link.url);
                return true;
            }
        }
        return false;
    }

    private static boolean hits(NativeLinkLayer layer, Point point, @Nullable Rect imageRect) {
        if (layer instanceof NativeLinkRectLayer) {
            return ((NativeLinkRectLayer) layer).pointIntersects(point, imageRect);
        }
        if (layer instanceof NativeImageLinkLayer) {
            // The overlay image counts where it is drawn, not over its whole view.
            NativeImageLinkLayer imageLayer = (NativeImageLinkLayer) layer;
            Drawable drawable = imageLayer.getDrawable();
            // Without a drawable the overlay has no area to hit.
            if (drawable == null) {
                return false;
            }
            RectF mapped = new RectF(drawable.getBounds());
            imageLayer.getImageMatrix().mapRect(mapped);
            // Drawable bounds pass through the image matrix, then the layer's position plus
            // padding, into this view's coordinates. For example, bounds (0,0,200,100) scaled by
            // 0.5 in a layer at 0,0 with padding 8 give (8,8,108,58).
            mapped.offset(imageLayer.getLeft() + imageLayer.getPaddingLeft(), imageLayer.getTop() + imageLayer.getPaddingTop());
            return mapped.contains(point.x, point.y);
        }
        return false;
    }

    /**
     * Returning true sends every touch to onTouchEvent, so child layers never see touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps are handled here, over every layer.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch interception, a touch that starts on the ad stays with it: containers such
        // as pagers cannot take it over to scroll.
        if (mIsTouchInterceptionEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mGestureDetector.onTouchEvent(event);
        // Every event is consumed, even a tap that misses all links. This keeps the rest of each
        // gesture coming here and stops it reaching views beneath.
        return true;
    }
}

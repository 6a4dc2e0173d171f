package fi.selbenix.ads;

/**
 * The content view of a native ad.
 */
public interface INativeView {
    /**
     * Called when the ad becomes visible.
     */
    void didAppear();

    /**
     * Releases the view's content. The view must not be used after this.
     */
    void dispose();
}

/*
 * Keeps per-type stacks of idle views created for one context, so news layouts can reuse views
 * instead of building new ones. Each dequeue pops the most recently returned view of its type or
 * creates a new one when the stack is empty. returnViewHierarchy sorts a view by its runtime type,
 * returning the children of container views before the container itself. Each return detaches the
 * view and drops it if its stack already holds 20. Otherwise it resets the view's visual state and
 * pushes it. Every dequeue and every typed return asserts the main thread, as the stacks are plain
 * lists.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewGroupKt;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.library.ads.BannerAdView;
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

public final class News3000ViewPool {
    public static final int $stable = 8;
    private final Context context;
    /**
     * Each stack is filled only by its matching return method and is capped at 20 entries.
     */
    private final List<GradientView> gradientViews;
    private final List<NewsImageView> imageViews;
    private final List<PlainCardView> styleViews;
    private final List<FrameLayout> views;
    private final List<NewsVideoView> videoViews;
    private final List<LabelWrapper> wrappedLabels;

    public News3000ViewPool(Context context) {
        this.context = context;
        this.gradientViews = new ArrayList();
        this.imageViews = new ArrayList();
        this.views = new ArrayList();
        this.styleViews = new ArrayList();
        this.videoViews = new ArrayList();
        this.wrappedLabels = new ArrayList();
    }

    /**
     * Removes from the end of the list, so the most recent return comes back first and no elements
     * shift; an empty stack yields a new view. The other dequeue methods follow the same rule for
     * their own type.
     */
    public final NewsImageView dequeueImageView() {
        Assertions.assertMainThread();
        return this.imageViews.isEmpty() ? new NewsImageView(this.context) : this.imageViews.remove(CollectionsKt.getLastIndex(this.imageViews));
    }

    public final GradientView dequeueGradientView() {
        Assertions.assertMainThread();
        return this.gradientViews.isEmpty() ? new GradientView(this.context) : this.gradientViews.remove(CollectionsKt.getLastIndex(this.gradientViews));
    }

    /**
     * Creates a PlainFrameLayout when empty, which is the only frame type returnViewHierarchy puts
     * back into views.
     */
    public final FrameLayout dequeueView() {
        Assertions.assertMainThread();
        return this.views.isEmpty() ? new PlainFrameLayout(this.context) : this.views.remove(CollectionsKt.getLastIndex(this.views));
    }

    public final PlainCardView dequeueStyleView() {
        Assertions.assertMainThread();
        return this.styleViews.isEmpty() ? new PlainCardView(this.context) : this.styleViews.remove(CollectionsKt.getLastIndex(this.styleViews));
    }

    public final NewsVideoView dequeueVideoView() {
        Assertions.assertMainThread();
        return this.videoViews.isEmpty() ? new NewsVideoView(this.context) : this.videoViews.remove(CollectionsKt.getLastIndex(this.videoViews));
    }

    public final LabelWrapper dequeueLabelWrapper() {
        Assertions.assertMainThread();
        return this.wrappedLabels.isEmpty() ? new LabelWrapper(this.context) : this.wrappedLabels.remove(CollectionsKt.getLastIndex(this.wrappedLabels));
    }

    /**
     * The first matching type check wins, so the order matters for a view that is an instance of
     * several of these types. A BannerAdView returns before anything else and is neither detached
     * nor pooled, and a view of any type not listed here is likewise left untouched.
     */
    public final void returnViewHierarchy(View view) {
        if (view instanceof BannerAdView) {
            return;
        }
        if (view instanceof GradientView) {
            returnGradientView((GradientView) view);
            return;
        }
        if (view instanceof NewsImageView) {
            returnImageView((NewsImageView) view);
            return;
        }
        if (view instanceof LabelWrapper) {
            returnWrappedLabel((LabelWrapper) view);
            return;
        }
        if (view instanceof PlainCardView) {
            // Children are copied first, since returning them detaches them from this view.
            Iterator it2 = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();
            while (it2.hasNext()) {
                returnViewHierarchy((View) it2.next());
            }
            returnStyleView((PlainCardView) view);
            return;
        }
        if (view instanceof PlainFrameLayout) {
            // Same child-first order as the card branch: the children are copied into a list
            // before recursion, then the container itself is pooled.
            Iterator it = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();
            while (it.hasNext()) {
                returnViewHierarchy((View) it.next());
            }
            returnView((FrameLayout) view);
            return;
        }
        if (view instanceof NewsVideoView) {
            returnVideoView((NewsVideoView) view);
        }
    }

    /**
     * Detaching happens before the cap check, so a view beyond the limit of 20 is still removed
     * from its parent and then simply not kept.
     */
    private final void returnGradientView(GradientView view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        if (this.gradientViews.size() >= 20) {
            return;
        }
        this.gradientViews.add(view);
    }

    /**
     * cancel runs even for a view that will be discarded. The drawable and background are cleared
     * only for views kept in the pool, so a later dequeue starts blank.
     */
    private final void returnImageView(NewsImageView view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        view.cancel();
        if (this.imageViews.size() >= 20) {
            return;
        }
        view.getImageView().setImageDrawable(null);
        view.getImageView().setBackgroundColor(0);
        this.imageViews.add(view);
    }

    private final void returnWrappedLabel(LabelWrapper view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        if (this.wrappedLabels.size() >= 20) {
            return;
        }
        view.getLabel().setText(null);
        view.setBackgroundColor(0);
        this.wrappedLabels.add(view);
    }

    private final void returnView(FrameLayout view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        if (this.views.size() >= 20) {
            return;
        }
        view.setBackgroundColor(0);
        this.views.add(view);
    }

    /**
     * Resets the background, corner radius and border so a dequeued card carries no style from its
     * last use.
     */
    private final void returnStyleView(PlainCardView view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        if (this.styleViews.size() >= 20) {
            return;
        }
        view.setCardBackgroundColor(0);
        view.setRadius(0.0f);
        view.setBorderColor(null);
        view.setBorderWidth(null);
        this.styleViews.add(view);
    }

    /**
     * As with image views, cancel always runs while recycle runs only on views that enter the
     * pool.
     */
    private final void returnVideoView(NewsVideoView view) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(view);
        view.cancel();
        if (this.videoViews.size() >= 20) {
            return;
        }
        view.recycle();
        this.videoViews.add(view);
    }
}

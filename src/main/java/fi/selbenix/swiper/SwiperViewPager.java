/*
 * A ViewPager whose swiping can be switched off. When it is off, or when the ViewPager's own
 * intercept logic throws, touch events are not intercepted and pass on to the children.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;

public final class SwiperViewPager extends ViewPager {
    /**
     * Swiping is on until setSwipeEnabled(false) is called.
     */
    private boolean isSwipeEnabled = true;

    public SwiperViewPager(Context context) {
        super(context);
    }

    public final boolean isSwipeEnabled() {
        return this.isSwipeEnabled;
    }

    @Override // androidx.viewpager.widget.ViewPager, android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.isSwipeEnabled) {
            Boolean bool;
            try {
                bool = super.onInterceptTouchEvent(motionEvent);
            } catch (Throwable th) {
                Log.warn(th);
                bool = null;
            }
            return bool != null ? bool.booleanValue() : false;
        }
        return false;
    }

    public final void setSwipeEnabled(boolean enabled) {
        this.isSwipeEnabled = enabled;
    }
}

package fi.selbenix.common;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * This class can be used to lazily initialize and cache a value per an Android's {@link View}'s
 * lifetime. The View reference is cached as a key: once the View gets
 * detached, it is removed from the cache. As such, the View needs to be the same object for the
 * cache to hit. For View recycling use-cases, this is not an ideal solution as it would get
 * initialized every time the View gets recycled.
 */
public final class ViewStateCache<T> {
    private final Map<View, T> cache = new LinkedHashMap<>();

    public final T getOrPut(View v, Function0<? extends T> defaultValue) {
        Map<View, T> map = cache;
        T value = map.get(v);
        // A null value counts as a miss, so a factory that returns null runs again on every call.
        if (value == null) {
            T answer = defaultValue.invoke();
            // Registered before the put, so every cached View has a way out of the map; a View
            // that is never attached keeps its entry.
            v.addOnAttachStateChangeListener(listener);
            map.put(v, answer);
            value = answer;
        }
        return value;
    }

    /**
     * One listener instance is shared by every View in this cache, so removing it from one View
     * leaves the others registered.
     */
    private final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Dropping the entry releases the View key; after a reattach the next getOrPut builds
            // a fresh value.
            cache.remove(v);
            // Unregistering here means a later cache miss for the same View leaves only the
            // listener added by getOrPut attached.
            v.removeOnAttachStateChangeListener(this);
        }
    };
}

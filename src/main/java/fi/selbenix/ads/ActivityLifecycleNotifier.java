/*
 * Registers one lifecycle callback on the activity's Application in the constructor and forwards
 * only the destroy event of the activity it was built with to the abstract onActivityDestroyed.
 * The Application and the callback object are both kept, so
 * stopListeningForActivityLifecycleCallbacks unregisters exactly what was registered.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reports the destruction of one activity. It listens from construction until
 * {@link #stopListeningForActivityLifecycleCallbacks()}.
 */
abstract class ActivityLifecycleNotifier {

    private final Application mApplication;
    /**
     * The same instance must be passed to register and unregister, because the Application removes
     * the callback object it was given.
     */
    private final Application.ActivityLifecycleCallbacks mCallbacks;

    ActivityLifecycleNotifier(@NonNull final Activity activity) {
        mApplication = activity.getApplication();
        mCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity a, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity a) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity a) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity a) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity a) {
                // Other activities of the application are ignored.
                if (a == activity) {
                    ActivityLifecycleNotifier.this.onActivityDestroyed();
                }
            }
        };
        // Nothing unregisters the callback when the activity is destroyed. Until
        // stopListeningForActivityLifecycleCallbacks is called, the Application keeps this
        // notifier and the captured activity reachable.
        mApplication.registerActivityLifecycleCallbacks(mCallbacks);
    }

    /**
     * Called when the activity given to the constructor is destroyed.
     */
    public abstract void onActivityDestroyed();

    public void stopListeningForActivityLifecycleCallbacks() {
        mApplication.unregisterActivityLifecycleCallbacks(mCallbacks);
    }
}

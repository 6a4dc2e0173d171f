/*
 * Wraps Kotlin function blocks in Runnables and posts them to an Android Handler, either at an
 * absolute uptime with a token or after a delay.
 */
package fi.selbenix.common.utils;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;

import kotlin.jvm.functions.Function0;

public final class HandlerExtensionsKt {
    public static final void postAtTime(Handler handler, long uptimeMillis, Object token, final Function0 block) {
        // Dereferencing the token throws NullPointerException for null before anything is posted.
        token.getClass();
        handler.postAtTime(new Runnable() {
            @Override
            public final void run() {
                block.invoke();
            }
        }, token, uptimeMillis);
    }

    public static final void postDelayed(final Handler handler, long delay, final Function0 block) {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                block.invoke();
            }
        }, delay);
    }

    /**
     * Posts on the calling thread's Looper; on a thread without one the block is dropped with a
     * warning instead of being run.
     */
    public static final void postDelayed(long delay, Function0 block) {
        Looper myLooper = Looper.myLooper();

        if (myLooper != null) {
            postDelayed(new Handler(myLooper), delay, block);
        } else {
            Log.warn(new Log.LogMessage() {
                @Override
                public final String message() {
                    return "No looper available";
                }
            });
        }
    }
}

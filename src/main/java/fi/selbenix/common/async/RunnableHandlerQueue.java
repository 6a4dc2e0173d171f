/*
 * Posts Runnables to an Android Handler, and also acts as the factory that makes such queues.
 * newQueue binds a new instance to the handler from AndroidVersionUtils.currentLooperHandler, and
 * newMainThreadQueue binds one to the main looper. post and postDelayed forward to that handler.
 * An instance made with the plain constructor, including the factory itself, has no handler and
 * throws IllegalStateException when posted to.
 */
package fi.selbenix.common.async;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.interfaces.RunnableQueueFactory;
import fi.selbenix.common.utils.AndroidVersionUtils;

public class RunnableHandlerQueue implements RunnableQueue, RunnableQueueFactory {

    private Handler mHandler;

    @Override
    public RunnableQueue newQueue() {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        queue.mHandler = AndroidVersionUtils.currentLooperHandler();
        return queue;
    }

    @Override
    public RunnableQueue newMainThreadQueue() {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        queue.mHandler = new Handler(Looper.getMainLooper());
        return queue;
    }

    @Override
    public void post(Runnable r) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(r);
            return;
        }
        throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
    }

    @Override
    public void postDelayed(long delayMillis, Runnable r) {
        Handler handler = mHandler;
        if (handler != null) {
            // Handler takes the runnable first and the delay second, the reverse of this method's
            // parameter order.
            handler.postDelayed(r, delayMillis);
            return;
        }
        throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
    }
}

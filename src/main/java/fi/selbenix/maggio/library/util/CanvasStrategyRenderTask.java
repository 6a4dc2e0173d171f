/*
 * Renders the latest recorded Picture of a Sentry CanvasStrategy into its surface, then asks
 * PixelCopy to copy that surface into the strategy's screenshot bitmap. The task reads and changes
 * the strategy's state: the closed flag, the pending picture, the lazily made bitmap and the
 * success flag. It checks the closed flag before drawing and again before the copy request. Any
 * failure is logged and marks the last capture as failed.
 */
package fi.selbenix.maggio.library.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.view.PixelCopy;
import android.view.Surface;

import io.sentry.SentryLevel;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.android.replay.screenshot.CanvasStrategy;
import io.sentry.android.replay.screenshot.CanvasStrategy$$ExternalSyntheticLambda2;
import io.sentry.util.AutoClosableReentrantLock$AutoClosableReentrantLockLifecycleToken;

import kotlin.jdk7.AutoCloseableKt;

public final class CanvasStrategyRenderTask implements Runnable {
    public final int classId;

    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        // The switch has only a default branch, so the render runs whatever classId holds.
        switch (this.classId) {
            default:
                CanvasStrategy canvasStrategy = (CanvasStrategy) this.target;
                if (canvasStrategy.isClosed.get()) {
                    canvasStrategy.options.getLogger().log(SentryLevel.DEBUG, "Canvas Strategy already closed, skipping picture render");
                    return;
                }
                // getAndSet(null) takes the pending picture and clears it in one step, so two runs
                // never draw the same picture; a run that finds null simply returns.
                Picture picture = (Picture) canvasStrategy.unprocessedPictureRef.getAndSet(null);
                if (picture == null) {
                    return;
                }
                try {
                    Canvas lockHardwareCanvas = canvasStrategy.surface.lockHardwareCanvas();
                    try {
                        // The CLEAR mode wipes the previous frame to transparent before the new
                        // picture is drawn.
                        lockHardwareCanvas.drawColor(-16777216, PorterDuff.Mode.CLEAR);
                        picture.draw(lockHardwareCanvas);
                    } finally {
                        // The canvas is unlocked and posted in finally, so the surface is released
                        // even if drawing throws.
                        canvasStrategy.surface.unlockCanvasAndPost(lockHardwareCanvas);
                    }
                    // Creates the target bitmap once, guarded by the screenshot lock.
                    if (canvasStrategy.screenshot == null) {
                        AutoClosableReentrantLock$AutoClosableReentrantLockLifecycleToken token = canvasStrategy.screenshotLock.acquire();
                        Throwable failure = null;
                        try {
                            // The bitmap is checked again under the lock because another thread
                            // may have made it between the first check and acquiring the lock.
                            if (canvasStrategy.screenshot == null) {
                                ScreenshotRecorderConfig config = canvasStrategy.config;
                                canvasStrategy.screenshot = Bitmap.createBitmap(config.recordingWidth, config.recordingHeight, Bitmap.Config.ARGB_8888);
                            }
                        } catch (Throwable e) {
                            // The failure is kept so closeFinally can attach any close error to it
                            // before it is rethrown.
                            failure = e;
                            throw e;
                        } finally {
                            AutoCloseableKt.closeFinally(token, failure);
                        }
                    }
                    // The strategy may have been closed while drawing, so the copy request is
                    // skipped then.
                    if (canvasStrategy.isClosed.get()) {
                        canvasStrategy.options.getLogger().log(SentryLevel.DEBUG, "Canvas Strategy already closed, skipping pixel copy request");
                        return;
                    }
                    Surface surface = canvasStrategy.surface;
                    Bitmap screenshot = canvasStrategy.screenshot;
                    // PixelCopy runs asynchronously; its result goes to the strategy's callback on
                    // the executor's background handler, not back to this task.
                    PixelCopy.request(surface, screenshot, new CanvasStrategy$$ExternalSyntheticLambda2(canvasStrategy), canvasStrategy.executor.getBackgroundHandler());
                } catch (Throwable e) {
                    canvasStrategy.options.getLogger().log(SentryLevel.ERROR, "Canvas Strategy: picture render failed", e);
                    canvasStrategy.lastCaptureSuccessful.set(false);
                }
                return;
        }
    }

    public CanvasStrategyRenderTask(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }
}

/*
 * Runs as a Runnable that releases an AudioTrack and then does shared bookkeeping for pending
 * releases. The three captured objects are cast to the track, a Handler and a ListenerSet; after
 * the track is flushed and released, listeners are notified on the handler's thread. Under a
 * static lock the pending-release counter in AudioTrackAudioOutput is decremented, and the shared
 * release executor is shut down and cleared once it reaches zero.
 */
package fi.selbenix.ads;

import android.media.AudioTrack;
import android.os.Handler;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput$$ExternalSyntheticLambda2;

import java.util.concurrent.ExecutorService;

public final /* synthetic */ class SlotAdFiles$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    /**
     * The int selects the switch branch in run; since only a default branch exists, every value
     * runs the same release code.
     */
    public /* synthetic */ SlotAdFiles$$ExternalSyntheticLambda3(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            default:
                AudioTrack audioTrack = (AudioTrack) this.f$0;
                Handler handler = (Handler) this.f$1;
                ListenerSet listenerSet = (ListenerSet) this.f$2;
                // The finally block runs even if flush or release throws, so the listeners and the
                // pending count are still updated.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    // Posting only while the handler's looper thread is alive avoids queuing work
                    // on a thread that will never run it.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new AudioTrackAudioOutput$$ExternalSyntheticLambda2(listenerSet));
                    }
                    // The count and executor are static and shared by all releases, so both are
                    // changed under releaseExecutorLock.
                    synchronized (AudioTrackAudioOutput.releaseExecutorLock) {
                        AudioTrackAudioOutput.pendingReleaseCount--;
                        // Only the release that brings the count to zero shuts down the executor;
                        // checkNotNull throws if it was already cleared.
                        if (AudioTrackAudioOutput.pendingReleaseCount == 0) {
                            ExecutorService executorService = AudioTrackAudioOutput.releaseExecutor;
                            Assertions.checkNotNull(executorService);
                            executorService.shutdown();
                            AudioTrackAudioOutput.releaseExecutor = null;
                        }
                    }
                }
        }
    }
}

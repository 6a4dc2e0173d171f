/*
 * A Runnable whose $r8$classId picks the target. With 0, it reports a slot ad flight as displayed
 * through AdManager.runSlotAdDisplayed. Any other value hands a TrackChangeEvent to a media3
 * MediaMetricsListener. The Parcelable field holds either the flight or the event, so the id must
 * match the type that was stored, or the cast fails.
 */
package fi.selbenix.ads;

import android.media.metrics.TrackChangeEvent;
import android.os.Parcelable;

import androidx.media3.exoplayer.analytics.MediaMetricsListener;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Parcelable f$1;

    public /* synthetic */ AdManager$$ExternalSyntheticLambda7(Object receiver, Parcelable parcelable, int classId) {
        this.$r8$classId = classId;
        this.f$0 = receiver;
        this.f$1 = parcelable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AdManager.runSlotAdDisplayed((AdManager) this.f$0, (SlotAdFlight) this.f$1);
                return;
            default:
                MediaMetricsListener.$r8$lambda$bTOys6EHiq4ZkLBqYbkbW1ptmaY((MediaMetricsListener) this.f$0,
                        (TrackChangeEvent) this.f$1);
                return;
        }
    }
}

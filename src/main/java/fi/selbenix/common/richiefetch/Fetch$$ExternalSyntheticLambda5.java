/*
 * A Runnable that acts on its stored object f$0 according to $r8$classId: 0 runs
 * Fetch.deleteDownloadFoldersFrom on it, and any other value calls maybeFinishPrepare on it as a
 * Media3 ProgressiveMediaPeriod.
 */
package fi.selbenix.common.richiefetch;

import androidx.media3.exoplayer.source.ProgressiveMediaPeriod;

public final /* synthetic */ class Fetch$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ Fetch$$ExternalSyntheticLambda5(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                Fetch.deleteDownloadFoldersFrom((Fetch) this.f$0);
                return;
            default:
                ((ProgressiveMediaPeriod) this.f$0).maybeFinishPrepare();
                return;
        }
    }
}

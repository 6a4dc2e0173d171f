/*
 * A Runnable that carries three captured values and a selector that the constructor sets. With
 * $r8$classId 0, run passes an AdManager, an ad identifier and a destination to
 * AdManager.runLoadStartedListeners. With any other value, run treats the fields as a Sentry
 * EnvelopeFileObserverIntegration, its SentryOptions and a path, and starts the outbox sender for
 * that path.
 */
package fi.selbenix.ads;

import io.sentry.SentryOptions;
import io.sentry.android.core.EnvelopeFileObserverIntegration;
import io.sentry.util.AutoClosableReentrantLock;

import java.io.File;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Object f$2;

    /**
     * The options go to f$2 and the path goes to f$1, which matches the casts in the default
     * branch of run.
     */
    public /* synthetic */ AdManager$$ExternalSyntheticLambda0(EnvelopeFileObserverIntegration envelopeFileObserverIntegration, SentryOptions sentryOptions, String path) {
        $r8$classId = 1;
        f$0 = envelopeFileObserverIntegration;
        f$2 = sentryOptions;
        f$1 = path;
    }

    public /* synthetic */ AdManager$$ExternalSyntheticLambda0(AdManager adManager, String adIdentifier, File destination) {
        $r8$classId = 0;
        f$0 = adManager;
        f$1 = adIdentifier;
        f$2 = destination;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AdManager adManager = (AdManager) f$0;
                File destination = (File) f$2;
                AdManager.runLoadStartedListeners(adManager, f$1, destination);
                return;
            default:
                EnvelopeFileObserverIntegration envelopeFileObserverIntegration = (EnvelopeFileObserverIntegration) f$0;
                SentryOptions sentryOptions = (SentryOptions) f$2;
                String path = f$1;
                // The isClosed check and the start both run while the integration's startLock is
                // held, so a closed integration starts nothing.
                AutoClosableReentrantLock.AutoClosableReentrantLockLifecycleToken lazyStart = envelopeFileObserverIntegration.startLock.acquire();
                try {
                    if (!envelopeFileObserverIntegration.isClosed) {
                        envelopeFileObserverIntegration.startOutboxSender(sentryOptions, path);
                    }
                } catch (Throwable error) {
                    // On failure the lock is still released. A failure while closing is attached
                    // to the original error as suppressed, and the original error is rethrown.
                    try {
                        lazyStart.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                lazyStart.close();
                return;
        }
    }
}

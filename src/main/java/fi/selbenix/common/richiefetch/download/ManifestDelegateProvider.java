/*
 * Forwards start and cancel unchanged to a caller-supplied delegate, so any code can act as the
 * manifest source a Download reads.
 */
package fi.selbenix.common.richiefetch.download;

/**
 * A ManifestProvider whose work is done by its delegate.
 */
public class ManifestDelegateProvider implements ManifestProvider {

	public interface Delegate {

		void start(ManifestProvider.Completion completion);

		void cancel();

	}

	private final Delegate mDelegate;

	public ManifestDelegateProvider(Delegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void start(Completion completion) {
		// The delegate gets the completion itself and must call it once, as ManifestProvider
		// expects.
		mDelegate.start(completion);
	}

	@Override
	public void cancel() {
		mDelegate.cancel();
	}

}

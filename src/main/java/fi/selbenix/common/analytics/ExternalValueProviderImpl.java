package fi.selbenix.common.analytics;

/**
 * {@link ExternalValueProvider} implementation.
 */
public final class ExternalValueProviderImpl implements ExternalValueProvider {

    /**
     * Single instance
     */
    public static final ExternalValueProviderImpl INSTANCE = new ExternalValueProviderImpl();
    /**
     * Static, so with() on the single instance replaces the values for every caller; the default
     * holds only a dummy consent provider.
     */
    private static ExternalValueProvider.Values values = new Values(null, new DummyPrivacyPolicyConsentProvider(), null, null);

    /**
     * Constructs instance.
     */
    private ExternalValueProviderImpl() { }

    /**
     * Set the external values.
     * @param values {@link ExternalValueProvider.Values}
     * @return self
     */
    public final ExternalValueProvider with(ExternalValueProvider.Values values) {
        ExternalValueProviderImpl instance = this;
        // Writes the static field through the instance, so the change is global, not per instance.
        instance.values = values;

        // Returns the same singleton for chaining.
        return instance;
    }

    public ExternalValueProvider.Values getValues() {
        return values;
    }

}

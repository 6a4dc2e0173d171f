package fi.selbenix.editions.reader.editions.analytics;

import fi.selbenix.editions.reader.editions.Page;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Collector object that collects user interaction to EditionsReader and allows latching
 * analytics events into the analytics services.
 */
public final class AnalyticsCollector {
    public static final int $stable = 0;
    /**
     * The callback is only stored and exposed through the getter; this class never invokes it.
     */
    private final Function1<Page, Unit> didStartFillingCrossword;

    /**
     * A null callback fails the parameter check here, at construction.
     */
    public AnalyticsCollector(Function1<Page, Unit> didStartFillingCrossword) {
        Intrinsics.checkNotNullParameter(didStartFillingCrossword, "didStartFillingCrossword");
        this.didStartFillingCrossword = didStartFillingCrossword;
    }

    public final Function1<Page, Unit> getDidStartFillingCrossword() {
        return didStartFillingCrossword;
    }
}

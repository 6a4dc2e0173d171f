/*
 * Exposes analytics to the expression evaluator as a namespace with one function, sendOnTap. It
 * takes an event name and returns a TapAction that writes the event only when the action runs, not
 * when the expression is evaluated. Every other name resolves to null.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Reflection;

public final class Analytics implements EvaluationNamespace {
    public static final int $stable = 8;
    private final EventWriter eventWriter;

    public Analytics(EventWriter eventWriter) {
        eventWriter.getClass();
        this.eventWriter = eventWriter;
    }

    /**
     * Defers the write into a closure, so evaluating an expression sends nothing. Each run of the
     * action writes a newly created event.
     */
    private final TapAction sendLazy(String eventName) {
        return new TapAction(() -> {
            this.eventWriter.write(Event.Companion.create(eventName));
            return Unit.INSTANCE;
        });
    }

    public Object get(String name) {
        name.getClass();
        // This is the only name this namespace knows.
        if (name.equals("sendOnTap")) {
            return new AnyFunc() {
                @Override
                public final Object run(List<? extends Object> list) throws RunError.BadNumberOfArguments,
                        RunError.ParameterConversionFailure {
                    list.getClass();
                    // Exactly one argument is required; for example, sendOnTap() with no arguments
                    // fails with expected 1, got 0.
                    if (list.size() != 1) {
                        throw new RunError.BadNumberOfArguments(1, list.size());
                    }
                    // A null argument gives null (no action) instead of an error.
                    if (list.get(0) == null) {
                        return null;
                    }
                    Object argument = list.get(0);
                    String eventName = argument instanceof String ? (String) argument : null;
                    if (eventName == null) {
                        // A non-string argument such as a number fails, reporting index 0, the
                        // value and the expected String type.
                        throw new RunError.ParameterConversionFailure(0, list.get(0),
                                Reflection.getOrCreateKotlinClass(String.class).toString());
                    }
                    return sendLazy(eventName);
                }
            };
        }
        return null;
    }

    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.super.value(list);
    }
}

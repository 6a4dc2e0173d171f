/*
 * Filters a list inside the expression language. The first argument is evaluated once and must be
 * a non-null List. The second argument is then evaluated once per item, with that item bound to
 * the name "element", and the items whose predicate is true are kept in their original order. Any
 * wrong argument count, a null or non-list value, or a non-Boolean predicate result throws the
 * matching RunError.
 */
package fi.selbenix.maggio.library.n3k.macros;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.MapNamespace;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class Filter implements Macro {
    public static final int $stable = 0;

    /**
     * This is the one shared instance, since the constructor is private and the macro keeps no
     * state between calls.
     */
    public static final Filter INSTANCE = new Filter();

    private Filter() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments, RunError.MissingRequiredValue, RunError.ParameterConversionFailure,
            RunError.ReturnValueConversionFailure {
        if (args.size() != 2) {
            throw new RunError.BadNumberOfArguments(2, args.size());
        }
        Object valueUnwrapped = ExpressionEvaluatorKt.evaluate(args.get(0), evaluationContext);
        if (valueUnwrapped == null) {
            throw new RunError.MissingRequiredValue(args.get(0));
        }
        List<?> value = valueUnwrapped instanceof List ? (List<?>) valueUnwrapped : null;
        if (value == null) {
            throw new RunError.ParameterConversionFailure(0, valueUnwrapped, "List<*>");
        }

        List<Object> output = new ArrayList<>();

        for (Object element : value) {
            // A new one-entry namespace is built for each item and laid over the caller's context.
            // The predicate sees the current item as "element" together with whatever that context
            // provides.
            EvaluationContext localContext = evaluationContext.withOverlayNamespace(new MapNamespace(
                    Collections.singletonMap("element", element)
            ));

            Object predicateUnwrapped = ExpressionEvaluatorKt.evaluate(args.get(1), localContext);
            // A null or non-Boolean result aborts the whole call, so no partial list is returned.
            // For example, with [1, 2, 3] and a predicate that yields 1, the call fails on the
            // first item.
            Boolean predicate = predicateUnwrapped instanceof Boolean ? (Boolean) predicateUnwrapped : null;
            if (predicate == null) {
                throw new RunError.ReturnValueConversionFailure(predicateUnwrapped,
                        Reflection.getOrCreateKotlinClass(boolean.class).toString());
            }

            if (predicate) {
                output.add(element);
            }
        }

        return output;
    }
}

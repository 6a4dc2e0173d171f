/*
 * Returns the last list element that matches a predicate. The first argument must evaluate to a
 * List, and every element is converted to an EvaluationNamespace before any predicate runs. The
 * namespaces are then walked from the end, each bound as "element" while the second argument is
 * evaluated. The first true result, counting from the back, is returned, and null is returned when
 * nothing matches.
 */
package fi.selbenix.maggio.library.n3k.macros;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.EvaluationNamespace;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.MapNamespace;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

public final class LastWhere implements Macro {
    public static final int $stable = 0;

    public static final LastWhere INSTANCE = new LastWhere();

    private LastWhere() {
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
        // All elements are converted up front, so a null or unconvertible element fails the call
        // even if a later element would have matched. The error names argument 0 and the whole
        // list, not the offending element.
        List<EvaluationNamespace> namespaces = new ArrayList<>();
        for (Object element : value) {
            EvaluationNamespace namespace;
            if (element != null) {
                namespace = ExpressionEvaluatorKt.asNamespace(element);
            } else {
                namespace = null;
            }
            if (namespace != null) {
                namespaces.add(namespace);
            } else {
                throw new RunError.ParameterConversionFailure(0, valueUnwrapped, "List<EvaluationNamespace>");
            }
        }

        // Walking a reversed copy makes the first hit the last match in original order. For
        // example, with [a, b, c] where a and c match, c is returned after a single predicate
        // evaluation.
        for (EvaluationNamespace element : CollectionsKt.reversed(namespaces)) {
            EvaluationContext localContext = evaluationContext.withOverlayNamespace(new MapNamespace(
                Collections.singletonMap("element", element)
            ));

            Object predicateUnwrapped = ExpressionEvaluatorKt.evaluate(args.get(1), localContext);
            Boolean predicate = predicateUnwrapped instanceof Boolean ? (Boolean) predicateUnwrapped : null;
            if (predicate == null) {
                throw new RunError.ReturnValueConversionFailure(predicateUnwrapped,
                        Reflection.getOrCreateKotlinClass(boolean.class).toString());
            }

            if (predicate) {
                // The converted namespace is what is bound and returned, not the raw list element
                // as in Filter.
                return element;
            }
        }

        // This is reached for an empty list or when no predicate is true.
        return null;
    }
}

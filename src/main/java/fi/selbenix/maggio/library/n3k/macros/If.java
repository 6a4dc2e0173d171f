/*
 * Evaluates a three-argument conditional. The first argument must evaluate to a non-null Boolean.
 * Only the branch that the condition picks is then evaluated, so the other branch's errors or
 * effects never happen.
 */
package fi.selbenix.maggio.library.n3k.macros;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class If implements Macro {
    public static final int $stable = 0;

    public static final If INSTANCE = new If();

    private If() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments, RunError.MissingRequiredValue, RunError.ParameterConversionFailure {
        if (args.size() != 3) {
            throw new RunError.BadNumberOfArguments(3, args.size());
        }

        Object conditionUnwrapped = ExpressionEvaluatorKt.evaluate(args.get(0), evaluationContext);
        // A null condition is reported against its node as MissingRequiredValue, before the type
        // check. A non-Boolean condition is reported as conversion failure of argument 0.
        if (conditionUnwrapped == null) {
            throw new RunError.MissingRequiredValue(args.get(0));
        }
        Boolean condition = conditionUnwrapped instanceof Boolean ? (Boolean) conditionUnwrapped : null;
        if (condition == null) {
            throw new RunError.ParameterConversionFailure(0, conditionUnwrapped,
                    Reflection.getOrCreateKotlinClass(boolean.class).toString());
        }

        // The branch result is returned unchecked and may be null. For example, with arguments
        // (true, a, b) only a is evaluated.
        return ExpressionEvaluatorKt.evaluate(condition ? args.get(1) : args.get(2), evaluationContext);
    }
}

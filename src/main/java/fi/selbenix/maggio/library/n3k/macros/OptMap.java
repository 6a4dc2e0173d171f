/*
 * Applies an expression to an optional value. A null first argument short-circuits to null without
 * evaluating the second. Otherwise the value is bound as "optValue" and the second argument's
 * result is returned as is.
 */
package fi.selbenix.maggio.library.n3k.macros;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.MapNamespace;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.Collections;
import java.util.List;

public final class OptMap implements Macro {
    public static final int $stable = 0;

    public static final OptMap INSTANCE = new OptMap();

    private OptMap() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments {
        if (args.size() != 2) {
            throw new RunError.BadNumberOfArguments(2, args.size());
        }

        // Any non-null value passes, since no type is checked here.
        Object optValue = ExpressionEvaluatorKt.evaluate(args.get(0), evaluationContext);
        if (optValue == null) {
            return null;
        }

        EvaluationContext localContext = evaluationContext.withOverlayNamespace(new MapNamespace(
            Collections.singletonMap("optValue", optValue)
        ));
        return ExpressionEvaluatorKt.evaluate(args.get(1), localContext);
    }
}

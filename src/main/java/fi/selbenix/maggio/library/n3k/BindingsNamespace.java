/*
 * Layers three namespaces for lookup: values set through this object first, then constants, then
 * the writable base. A write goes to both base and overrides, so a written name shadows a constant
 * of the same name on later reads.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

public final class BindingsNamespace implements EvaluationNamespaceWritable {
    public static final int $stable = 8;
    private EvaluationNamespaceWritable base;
    private final EvaluationNamespace constants;
    private SplitNamespace overrides;

    public BindingsNamespace(EvaluationNamespaceWritable evaluationNamespaceWritable, EvaluationNamespace evaluationNamespace) {
        evaluationNamespaceWritable.getClass();
        evaluationNamespace.getClass();
        this.base = evaluationNamespaceWritable;
        this.constants = evaluationNamespace;
        // Overrides start backed by the empty namespace with no entries.
        this.overrides = new SplitNamespace(EmptyNamespace.INSTANCE, java.util.Collections.emptyMap());
    }

    public EvaluationNamespaceWritable copy() {
        // The copy duplicates base, and also constants when they are writable; read-only constants
        // are shared. The new instance gets fresh overrides, so earlier writes carry over only as
        // far as the base copy holds them.
        EvaluationNamespaceWritable copy = this.base.copy();
        EvaluationNamespace evaluationNamespace = this.constants;
        EvaluationNamespace evaluationNamespace2 = null;
        EvaluationNamespaceWritable evaluationNamespaceWritable = evaluationNamespace instanceof EvaluationNamespaceWritable ? (EvaluationNamespaceWritable) evaluationNamespace : null;
        // If the writable constants return null from copy, the original constants are reused.
        if (!(evaluationNamespaceWritable == null || (evaluationNamespace2 = evaluationNamespaceWritable.copy()) == null)) {
            evaluationNamespace = evaluationNamespace2;
        }
        return new BindingsNamespace(copy, evaluationNamespace);
    }

    public Object get(String name) {
        name.getClass();
        // Checking overrides before constants is what lets set() shadow a constant.
        Object override = this.overrides.get(name);
        if (override != null) {
            return override;
        }
        Object constant = this.constants.get(name);
        if (constant != null) {
            return constant;
        }
        return this.base.get(name);
    }

    public void set(String name, Object value) {
        name.getClass();
        // The base is written too, so it stays in step with the overrides.
        this.base.set(name, value);
        this.overrides.set(name, value);
    }

    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespaceWritable.super.value(list);
    }
}

/*
 * Singleton namespace that resolves every name to null, serving as an inert layer beneath other
 * namespaces.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

public final class EmptyNamespace implements EvaluationNamespace {
    public static final int $stable = 0;
    public static final EmptyNamespace INSTANCE = new EmptyNamespace();

    /**
     * Private so that INSTANCE is the only instance.
     */
    private EmptyNamespace() {
    }

    public Object get(String name) {
        name.getClass();
        return null;
    }

    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.super.value(list);
    }
}

// Stand-in for the QuickJS Java binding (fi.selbenix.quickjs), which no registry serves: it hands the
// work on to Mozilla Rhino (org.mozilla:rhino), run interpreted as on Android. Only the members that
// fi.selbenix.common.javascript.JavaScriptEngine calls.
package fi.selbenix.quickjs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

/**
 * One JavaScript context with one global scope that lives until {@link #close()}. Calls are
 * serialised; a script error comes out of {@link #evaluate} as Rhino's RhinoException (a
 * RuntimeException), and an exception thrown by a bound Java method inside it as a WrappedException.
 */
public final class QuickJs {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            cx.setInterpretedMode(true); // no bytecode generation, as on Android
            cx.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            WrapFactory wrapFactory = new WrapFactory();
            // Java strings, numbers and booleans reach scripts as JS primitives, not as Java objects.
            wrapFactory.setJavaPrimitiveWrap(false);
            cx.setWrapFactory(wrapFactory);
        }
    };

    private ScriptableObject scope;

    private QuickJs(ScriptableObject scope) {
        this.scope = scope;
    }

    public static QuickJs create() {
        try (Context cx = FACTORY.enterContext()) {
            // The safe standard objects: no Packages/java globals, as in QuickJS.
            return new QuickJs(cx.initSafeStandardObjects());
        }
    }

    public synchronized void close() {
        scope = null;
    }

    /**
     * Runs the script in the global scope and returns its completion value: null (undefined, null or a
     * function), String, Boolean, Integer (an integral number in int range) or Double, a List for an
     * array and a Map for any other object, with their elements converted the same way.
     */
    public synchronized Object evaluate(String script) {
        ScriptableObject global = open();
        try (Context cx = FACTORY.enterContext()) {
            return toJava(cx.evaluateString(global, script, "script.js", 1, null), new IdentityHashMap<>());
        }
    }

    /**
     * Exposes value to scripts as the global object name, holding one function per method of the
     * interface type that calls that method on value.
     */
    public synchronized <T> void set(String name, Class<T> type, T value) {
        ScriptableObject global = open();
        if (!type.isInterface()) {
            throw new IllegalArgumentException("Only interfaces can be bound, not " + type.getName());
        }
        try (Context cx = FACTORY.enterContext()) {
            Scriptable object = cx.newObject(global);
            Map<String, Method> methods = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isSynthetic()) {
                    continue;
                }
                if (methods.put(method.getName(), method) != null) {
                    throw new IllegalArgumentException("Overloaded method " + method.getName() + " in " + type.getName());
                }
                ScriptableObject.putProperty(object, method.getName(), new LambdaFunction(global, method.getName(),
                        method.getParameterCount(), (c, s, thisObj, args) -> call(c, global, method, value, args)));
            }
            ScriptableObject.putProperty(global, name, object);
        }
    }

    private ScriptableObject open() {
        if (scope == null) {
            throw new IllegalStateException("QuickJs is closed");
        }
        return scope;
    }

    private static Object call(Context cx, Scriptable scope, Method method, Object target, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] javaArgs = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = i < args.length ? args[i] : Undefined.instance;
            if (types[i] == Object.class) {
                javaArgs[i] = toJava(arg, new IdentityHashMap<>());
            } else if (!types[i].isPrimitive() && (arg == null || Undefined.isUndefined(arg))) {
                javaArgs[i] = null;
            } else {
                // Numbers to int/long/double, anything to String, and so on; a value that does not
                // convert (undefined to int) throws a JS TypeError.
                javaArgs[i] = Context.jsToJava(arg, types[i]);
            }
        }
        try {
            return cx.getWrapFactory().wrap(cx, scope, method.invoke(target, javaArgs), method.getReturnType());
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    private static Object toJava(Object value, Map<Object, Object> seen) {
        if (value == null || Undefined.isUndefined(value) || value instanceof Callable) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString(); // Rhino's concatenated strings are ConsStrings
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == (int) d && !(d == 0 && 1 / d < 0)) {
                return (int) d; // not in a ?: with a Double, which would widen it back to double
            }
            return d;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (!(value instanceof Scriptable)) {
            return value; // Boolean
        }
        Object known = seen.get(value);
        if (known != null) {
            return known; // an object that contains itself
        }
        Scriptable object = (Scriptable) value;
        if (value instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            seen.put(value, list);
            for (int i = 0; i < ((NativeArray) value).getLength(); i++) {
                Object element = object.get(i, object);
                list.add(element == Scriptable.NOT_FOUND ? null : toJava(element, seen));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        seen.put(value, map);
        for (Object id : object.getIds()) {
            Object property = id instanceof Integer
                    ? object.get((Integer) id, object) : object.get(String.valueOf(id), object);
            map.put(String.valueOf(id), toJava(property, seen));
        }
        return map;
    }
}

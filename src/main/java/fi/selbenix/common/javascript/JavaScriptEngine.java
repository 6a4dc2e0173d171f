/*
 * Owns one QuickJs runtime, created with this object, and forwards script evaluation and variable
 * binding to it until close releases it.
 */
package fi.selbenix.common.javascript;

import fi.selbenix.quickjs.QuickJs;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class JavaScriptEngine {
    private QuickJs engine= QuickJs.create();

    public final void close() {
        if (engine != null) {
            QuickJs quickJs = engine;
            if (quickJs != null) {
                quickJs.close();
            }
        }
        // Clearing the field makes later evaluate and set calls return null instead of touching
        // the closed runtime, and makes a second close do nothing.
        engine = null;
    }

    public final Object evaluate(String script) {
        if (engine != null) {
            QuickJs quickJs = engine;
            if (quickJs == null) {
                return null;
            }
            return quickJs.evaluate(script);
        }
        return null;
    }

    public final <T> Unit set(String name, @NotNull Class<T> type, @NotNull T value) {
        if (engine != null) {
            QuickJs quickJs = engine;
            if (quickJs == null) {
                return null;
            }
            quickJs.set(name, type, value);
            // Unit marks a completed binding, and null means the engine was already closed.
            return Unit.INSTANCE;
        }
        return null;
    }
}

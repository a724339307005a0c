package org.belrario.proxy.rhino.runtime;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * What one script run needs from its caller: a fresh global object, its preparation before the
 * script runs, and the reading back of what the script did.
 */
public interface ExecutorDelegate<T extends ScriptableObject> {
    @NotNull
    T create(@NotNull ScriptableObject scope, @NotNull Scriptable defaultPrototype) throws Exception;

    void prepare(@NotNull T globalObject, @NotNull Context ctx) throws Exception;

    void executionDone(@NotNull T globalObject) throws Exception;
}

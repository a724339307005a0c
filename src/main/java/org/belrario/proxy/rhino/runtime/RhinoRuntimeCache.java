package org.belrario.proxy.rhino.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs scripts in interpreted mode. Each runtime id has one sealed standard scope and its compiled
 * scripts; every run gets a new global object whose prototype is that scope, so no run sees what an
 * earlier one left behind. Safe for many threads at once.
 */
public class RhinoRuntimeCache {
    private final Map<String, SharedRuntime> runtimes = new ConcurrentHashMap<>();

    /** The shared scope of one runtime id, and its scripts by source text. */
    private static class SharedRuntime {
        @NotNull final ScriptableObject scope;
        @NotNull final Map<String, Script> scripts = new ConcurrentHashMap<>();

        SharedRuntime(@NotNull Context cx) {
            scope = cx.initStandardObjects(null, true);
        }
    }

    /**
     * Runs js with a global object from the delegate, made with the shared scope both as its scope and
     * as its prototype. Script errors (RhinoException) come out as they are.
     */
    public <T extends ScriptableObject> void execute(@NotNull ExecutorDelegate<T> delegate, @NotNull String runtimeId,
                                                     @NotNull String js, @NotNull String sourceName) throws Exception {
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            SharedRuntime rt = runtimes.computeIfAbsent(runtimeId, id -> new SharedRuntime(cx));
            Script script = rt.scripts.computeIfAbsent(js, s -> cx.compileString(s, sourceName, 1, null));
            T g = delegate.create(rt.scope, rt.scope);
            delegate.prepare(g, cx);
            script.exec(cx, g);
            delegate.executionDone(g);
        } finally {
            Context.exit();
        }
    }
}

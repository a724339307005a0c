package org.belrario.proxy.rhino.runtime;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptableObject;

public class RhinoRuntimeCache {
    public <T extends ScriptableObject> void execute(@NotNull ExecutorDelegate<T> delegate, @NotNull String runtimeId,
                                                     @NotNull String js, @NotNull String sourceName) throws Exception {
        throw new UnsupportedOperationException("Running request rules comes with the request rules issue.");
    }
}

package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RequestGlobalObject extends ScriptableObject {
    public static class RequestObject {
        public String method;
        public URL url;
        public HeadersMapObject headers;
    }

    @Nullable public RequestObject request;

    public RequestGlobalObject(GlimmerGlobals globals, ScriptableObject scope, Scriptable defaultPrototype) {
        throw new UnsupportedOperationException("Request rules come with the request rules issue.");
    }

    @Override public String getClassName() {
        return "global";
    }

    public void prepareRequestObject(Context ctx, CurlBase curlBase, InetAddress clientAddr, String method, URL url,
                                     Headers requestHeaders, FatRef<NetworkConfig> networkConfigRef) {
        throw new UnsupportedOperationException("Request rules come with the request rules issue.");
    }

    @Nullable
    public ResultData getOptResultData() {
        return null;
    }
}
